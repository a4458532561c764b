/*
 * Implements FlagStore over SharedPreferences, prefixing every key with "enabled", so flag "x" is
 * stored as "enabledx".
 */
package app.prefs;

import android.content.SharedPreferences;

public final class SharedPrefsFlagStore implements FlagStore {
    private final SharedPreferences prefs;

    public SharedPrefsFlagStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean setFlag(String flag, boolean value) {
        String k = "enabled" + flag;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(k, value).apply();
        // Returns the argument rather than a stored result, because apply saves asynchronously.
        return value;
    }

    @Override
    public boolean getFlag(String s) {
        String k = "enabled" + s;
        // Flags never set read as true.
        return this.prefs.getBoolean(k, true);
    }
}
