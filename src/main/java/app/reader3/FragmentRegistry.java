/*
 * Contract for a host that reports the tags of its fragments and shows or hides a fragment chosen
 * by its class.
 */
package app.reader3;

import androidx.fragment.app.Fragment;

import java.util.Set;

public interface FragmentRegistry {
    Set<String> getFragmentTags();

    void showFragment(Class<? extends Fragment> fragmentClass);

    void hideFragment(Class<? extends Fragment> fragmentClass);

    public static final class FragmentRegistryHelper {
        public static void showFragment(FragmentRegistry registry, Class<? extends Fragment> fragmentClass) {
        }

        public static void hideFragment(FragmentRegistry registry, Class<? extends Fragment> fragmentClass) {
        }
    }
}
