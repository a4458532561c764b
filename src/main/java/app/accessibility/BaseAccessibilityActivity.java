/*
 * Base activity that shows one fragment in the content area and reacts to activation states. A
 * Stopped state swaps in the fragment from createContent, a Done state finishes the activity, and
 * any other state is ignored. During onCreate it may lock the screen to portrait, and it adds a
 * listener that, on every back-stack change, keeps only the topmost fragment view visible to
 * accessibility services.
 */
package app.accessibility;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import resources.Bools;

public abstract class BaseAccessibilityActivity extends AppCompatActivity {

    public abstract BaseActivationFragment createContent();

    public final void showFragment(Fragment fragment) {
        // Replace, rather than add, leaves only the new fragment in the container; commit
        // schedules the swap for a later main-thread pass rather than doing it immediately.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    public final void handleEvent(ActivationState activationState) {
        ActivationState state = activationState;
        if (state instanceof ActivationState.Stopped) {
            showDefaultScreen();
        } else {
            if (state instanceof ActivationState.Done) {
                finishScreen();
            }
        }
    }

    private final void showDefaultScreen() {
        showFragment(createContent());
    }

    private final void finishScreen() {
        finish();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getResources().getBoolean(Bools.lockPortrait)) {
            // Lock the screen to portrait when the resource flag is set
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public final void onBackStackChanged() {
                // Only the first fragment view in the list stays important for accessibility
                boolean boolean_first = true;
                // The list is reversed so the most recently added fragment is checked first. The
                // first non-null view gets 0 (auto), and every later view gets 4 (no hide
                // descendants). Fragments without a view are skipped and do not take the first
                // slot.
                for (Fragment object : kotlin.collections.CollectionsKt.reversed(getSupportFragmentManager().getFragments())) {
                    View view = object.getView();
                    if (view != null) {
                        view.setImportantForAccessibility(boolean_first ? 0 : 4);
                        boolean_first = false;
                    }
                }
            }
        });
    }
}
