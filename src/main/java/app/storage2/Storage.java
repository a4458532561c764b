/*
 * Groups the reader table, key store, cache and configuration table behind one interface. The
 * factory builds a StorageImpl from an Android context and a password.
 */
package app.storage2;

import android.content.Context;

public interface Storage {

    public ReaderTable getReaderTable();

    public KeyStoreProvider getKeyStore();

    public Cache getCache();

    public ConfigTable getConfigTable();

    public static final class StorageFactory {

        public static final StorageFactory instance = new StorageFactory();

        public final Storage create(final Context ctx, final String password) {
            return(new StorageImpl(ctx, password));
        }

        private StorageFactory() {
        }
    }

    public static final StorageFactory schema = StorageFactory.instance;

}
