package app.platform;

public interface BooleanPreferences {
    default boolean getBoolean(String key, boolean defaultValue) { return BooleanPreferencesDefaults.getBoolean(this, key, defaultValue); }

    /**
     * The default body is a static method that takes the instance explicitly; it never reads key.
     */
    public static final class BooleanPreferencesDefaults {
        /**
         * Default implementation returns {@code defaultValue} unchanged.
         */
        public static boolean getBoolean(BooleanPreferences instance, String key, boolean defaultValue) {
            return defaultValue;
        }
    }
}
