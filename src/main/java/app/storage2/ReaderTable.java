/*
 * Defines how Device records are kept by tag: put, lookup, removal, and listing as tag and device
 * pairs. Also holds the schema object that creates the readers table and builds a ReaderTableImpl
 * over a Database.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kotlin.Pair;
import card.reader.Device;

public interface ReaderTable {

    public void put(final String tag, final Device record);

    public boolean contains(final String tag);

    public void remove(final String tag);

    public List<Pair<String, Device>> getAll();

    public static final class ReaderTableSchema {

        public static final ReaderTableSchema instance = new ReaderTableSchema();

        public final ReaderTable create(final Database db) {
            return(new ReaderTableImpl(db));
        }

        public void onCreate(final SQLiteDatabase db) {
            final SQLiteDatabase database = db;

            // Replacing on a duplicate tag keeps one row per reader. The removed column defaults
            // to 0, and ble_version is the only column that may be null.
            database.execSQL("CREATE TABLE readers (\n     tag TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,\n     removed NUMERIC NOT NULL DEFAULT(0),\n     name TEXT NOT NULL,\n     model NUMERIC NOT NULL,\n     color NUMERIC NOT NULL,\n     serial TEXT NOT NULL,\n     pa_version_code NUMERIC NOT NULL,\n     pa_version_name TEXT NOT NULL,\n     fw_version TEXT NOT NULL,\n     ble_version TEXT,\n     hw_capabilities NUMERIC NOT NULL\n)\n");
        }

        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // No migrations for this table.
        }

        private ReaderTableSchema() {
        }
    }

    /**
     * Shortcut to the single ReaderTableSchema instance.
     */
    public static final ReaderTableSchema schema = ReaderTableSchema.instance;

}
