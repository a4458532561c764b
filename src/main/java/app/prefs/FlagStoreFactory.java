/*
 * Creates a FlagStore backed by the private SharedPreferences file with the given name.
 */
package app.prefs;

import android.content.Context;

public final class FlagStoreFactory {
    public static final FlagStore create(FlagStore.Companion companion, Context context, String name) {
        return  new SharedPrefsFlagStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
