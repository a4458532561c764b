/*
 * Defines how a ConfigurationResult is saved and loaded, keyed by tag, card id, authorization and
 * API level. Also holds the schema object that creates the configuration table, rebuilds it on
 * upgrade and builds a ConfigTableImpl over a Database.
 */
package app.storage2;

import android.database.sqlite.SQLiteDatabase;

import app.update.ConfigurationResult;

public interface ConfigTable {

    public void save(final String tag, final String cardId, final String authorization, final int api, final ConfigurationResult result);

    public ConfigurationResult load(final String tag, final String cardId, final String authorization, final int api);

    public static final class ConfigSchema {

        public static final ConfigSchema instance = new ConfigSchema();

        public final ConfigTable create(final Database db) {
            return(new ConfigTableImpl(db));
        }

        public void onCreate(final SQLiteDatabase db) {
            final SQLiteDatabase database = db;

            // The tag column is UNIQUE ON CONFLICT REPLACE, so inserting a row with an existing
            // tag replaces the old row and leaves at most one configuration per tag.
            database.execSQL("CREATE TABLE configuration (\n     tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n     user_id TEXT NOT NULL,\n     user_info_hash TEXT NOT NULL,\n     planet_api_level NUMERIC NOT NULL,\n     update_time NUMERIC NOT NULL,\n     software_version TEXT NOT NULL,\n     firmware_version TEXT NOT NULL,\n     software_update NUMERIC NOT NULL,\n     pin_by_pass NUMERIC NOT NULL,\n     commands BLOB NOT NULL\n)\n");
        }

        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            final SQLiteDatabase database = db;
            final int old = oldVersion;
            int k = 3;

            // Versions before 3 use an incompatible layout, so the table is recreated.
            if (old < k) {
                // Dropping the table discards every stored configuration, so an upgrade from
                // version 2 starts with an empty table. The statement below must match the one in
                // onCreate.
                database.execSQL("DROP TABLE configuration");
                database.execSQL("CREATE TABLE configuration (\n     tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n     user_id TEXT NOT NULL,\n     user_info_hash TEXT NOT NULL,\n     planet_api_level NUMERIC NOT NULL,\n     update_time NUMERIC NOT NULL,\n     software_version TEXT NOT NULL,\n     firmware_version TEXT NOT NULL,\n     software_update NUMERIC NOT NULL,\n     pin_by_pass NUMERIC NOT NULL,\n     commands BLOB NOT NULL\n)\n");
            }
        }

        private ConfigSchema() {
        }
    }

    /**
     * Shortcut to the single ConfigSchema instance.
     */
    public static final ConfigSchema schema = ConfigSchema.instance;

}
