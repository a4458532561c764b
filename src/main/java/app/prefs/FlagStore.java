/*
 * Declares a boolean flag store keyed by string, with get and set operations and an empty
 * companion.
 */
package app.prefs;

public interface FlagStore {
    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    boolean getFlag(String key);

    boolean setFlag(String key, boolean value);

    FlagStore.Companion Companion = FlagStore.Companion.INSTANCE;
}
