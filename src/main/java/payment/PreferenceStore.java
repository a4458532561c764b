/*
 * Reads and writes string settings in one private SharedPreferences file.
 */
package payment;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    /**
     * Returns defaultValue when the key has no stored value.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("Nepting", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static void setPreference(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background.
        SharedPreferences.Editor editor = context.getSharedPreferences("Nepting", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
