/*
 * Brings the reader storage together: one SQLite helper and one Database shared by the reader and
 * configuration tables, a key store built on first use with the password, and an update cache kept
 * as files. The table getters wrap the same Database on each call, while the key store and the
 * cache are each made once and then kept.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core.FileHandle;
import app.core.RandomAccessStorage;
import card.reader.Record;

/**
 * The reader storage: database "readers.db" (version 3) with the readers and configuration tables,
 * the reader key store, and the update cache in the app's cache folder "reader-cache".
 */
public final class StorageImpl implements Storage {

    private final Context context;
    private final String password;
    private final SQLiteOpenHelper helper;
    private final Database database;
    private KeyStoreProvider keyStore;
    private Cache cache;

    @Override
    public ReaderTable getReaderTable() {
        // Each call returns a new table object, all over the one Database.
        return(ReaderTable.schema.create(this.database));
    }

    @Override
    public synchronized KeyStoreProvider getKeyStore() {
        // Synchronized like getCache, so concurrent first calls still create a single key store.
        if (this.keyStore == null) {
            this.keyStore = KeyStoreProvider.factory.create(this.context, this.password);
        }
        return(this.keyStore);
    }

    @Override
    public synchronized Cache getCache() {
        if (this.cache == null) {
            // Pages live under the app's cache folder, so the system may delete them; FileCache is
            // given the file opener and this class's serialize and deserialize.
            final FileHandle folder = FileHandle.Companion.invoke(new File(this.context.getCacheDir(), "reader-cache"));
            this.cache = new FileCache(folder, RandomAccessStorage.Companion.INSTANCE::open, StorageImpl::serialize, StorageImpl::deserialize);
        }
        return(this.cache);
    }

    @Override
    public ConfigTable getConfigTable() {
        return(ConfigTable.schema.create(this.database));
    }

    static byte[] serialize(final CacheEntry entry) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Layout: key and tag as writeUTF, then a 4-byte page count and each page's bytes;
            // deserialize reads them back in this same order.
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getTag());
            out.writeInt(entry.getPages().size());
            for (final Record page : entry.getPages()) {
                page.write(out);
            }
            out.flush();
            return(bytes.toByteArray());
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static CacheEntry deserialize(final File file) {
        // A missing or cut-short file throws an IOException, and the method then returns null
        // instead of an entry.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            final String key = in.readUTF();
            final String tag = in.readUTF();
            final int count = in.readInt();
            final List<Record> pages = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                pages.add(Record.COMPANION.read(in));
            }
            // CacheEntry takes key, pages and tag in this order, which differs from the order they
            // are stored.
            return(new CacheEntry(key, pages, tag));
        } catch (final IOException e) {
            return(null);
        }
    }

    public StorageImpl(final Context ctx, final String password) {
        super();
        // Keeps the application context when there is one, so the storage does not hold on to the
        // passed context.
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.password = password;
        // At version 3, onCreate runs on a new database file and onUpgrade runs when the file has
        // an older version, each time for both schemas in turn.
        this.helper = new SQLiteOpenHelper(this.context, "readers.db", null, 3) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                ReaderTable.schema.onCreate(db);
                ConfigTable.schema.onCreate(db);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                ReaderTable.schema.onUpgrade(db, oldVersion, newVersion);
                ConfigTable.schema.onUpgrade(db, oldVersion, newVersion);
            }
        };
        // DatabaseImpl gets the open call rather than an already opened database.
        this.database = new DatabaseImpl(this.helper::getWritableDatabase);
    }
}
