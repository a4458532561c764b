/*
 * Caches a reader's configuration in the "configuration" table and reads it back only for the
 * exact tag, user id, user info hash and API level. save turns the snapshot map into one BLOB and
 * inserts a row. load runs the four-way match, rebuilds the map from the first matching row and
 * builds a ConfigurationResult, returning null when no row matches or the blob cannot be read.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.update.ConfigurationResult;
import app.update.ReaderSoftwareUpdate;
import card.reader.Snapshot;

/**
 * The "configuration" table: a reader's configuration per tag, valid only for the user, user info
 * hash and API level it was saved for. The command blocks are one BLOB (count, then name and
 * snapshot for each).
 */
public final class ConfigTableImpl implements ConfigTable {

    private final Database db;

    @Override
    public void save(final String tag, final String cardId, final String authorization, final int api, final ConfigurationResult result) {
        final ContentValues cv = new ContentValues();
        cv.put("tag", tag);
        cv.put("user_id", cardId);
        cv.put("user_info_hash", authorization);
        cv.put("planet_api_level", api);
        cv.put("update_time", result.getTimestamp());
        cv.put("software_version", String.valueOf(result.getVersionName()));
        cv.put("firmware_version", String.valueOf(result.getFirmwareVersion()));
        cv.put("software_update", result.getSoftwareUpdate().getCode());
        cv.put("pin_by_pass", 0);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Blob layout: a 4-byte count, then for each snapshot a writeUTF name (a 2-byte length
            // plus its bytes) and the snapshot's own bytes; two snapshots named "a" and "b" start
            // with 00 00 00 02, then 00 01 and 'a'.
            out.writeInt(result.getSnapshots().size());
            for (final Map.Entry<String, Snapshot> entry : result.getSnapshots().entrySet()) {
                out.writeUTF(entry.getKey());
                entry.getValue().write(out);
            }
            out.flush();
            cv.put("commands", bytes.toByteArray());
        } catch (final IOException e) {
            // A snapshot that the stored format cannot hold is not cached.
            return;
        }
        this.db.insert2("configuration", cv);
    }

    @Override
    public ConfigurationResult load(final String tag, final String cardId, final String authorization, final int api) {
        // The API level is bound as text, because selection arguments are strings.
        try (Cursor cursor = this.db.query2("configuration", ConfigColumns.getUpdateColumns(), "tag = ? AND user_id = ? AND user_info_hash = ? AND planet_api_level = ?", new String[]{tag, cardId, authorization, String.valueOf(api)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return(null);
            }
            // A LinkedHashMap keeps the snapshots in their stored order.
            final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
            // Indices follow ConfigColumns.getUpdateColumns; index 3 must be the commands blob,
            // read in the order save wrote it. A blob cut short throws EOFException, which ends in
            // null.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(3)));
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String name = in.readUTF();
                snapshots.put(name, Snapshot.COMPANION.read(in));
            }
            return(new ConfigurationResult(snapshots, cursor.getLong(0), cursor.getString(4), cursor.getString(5), ReaderSoftwareUpdate.Companion.fromCode(cursor.getInt(1))));
        } catch (final IOException e) {
            return(null);
        }
    }

    public ConfigTableImpl(final Database db) {
        super();
        this.db = db;
    }
}
