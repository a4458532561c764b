/*
 * Stores known readers in the "readers" table by tag. put inserts a row from a Device's fields,
 * and remove only marks rows as removed. contains and getAll skip marked rows, and getAll rebuilds
 * each Device and pairs it with its tag from the column values.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import card.reader.DatecsVersion;
import card.reader.Device;
import card.reader.DeviceColor;
import card.reader.ReaderFlags;
import card.reader.ReaderSoftwareInfo;
import kotlin.Pair;

/**
 * The "readers" table: one row per known reader, keyed by tag; rows marked removed are left out.
 */
public final class ReaderTableImpl implements ReaderTable {

    private final Database db;

    @Override
    public void put(final String tag, final Device record) {
        final ContentValues cv = new ContentValues();
        cv.put("tag", tag);
        cv.put("name", record.getVersion());
        cv.put("model", record.getModel().getCode());
        cv.put("color", record.getMode().getCode());
        cv.put("serial", record.getSerialNumber());
        cv.put("pa_version_code", record.getConnection().getSoftwareVersionCode());
        cv.put("pa_version_name", String.valueOf(record.getConnection().getSoftwareVersionName()));
        cv.put("fw_version", String.valueOf(record.getConnection().getFirmwareVersion()));
        cv.put("ble_version", record.getConnection().getBluetoothVersion());
        // Reader flags are stored as one bitmask, which getAll turns back with
        // ReaderFlags.fromBitmask.
        cv.put("hw_capabilities", record.getFirmwareVersion().toBitmask());
        this.db.insert2("readers", cv);
    }

    @Override
    public boolean contains(final String tag) {
        try (Cursor cursor = this.db.query2("readers", new String[]{"tag"}, "tag = ? AND removed = 0", new String[]{tag}, null, null, null)) {
            // True when at least one unremoved row has the tag.
            return(cursor.moveToFirst());
        }
    }

    @Override
    public void remove(final String tag) {
        final ContentValues cv = new ContentValues();
        cv.put("removed", 1);
        // Sets removed on every row with this tag without deleting any, so contains turns false
        // and getAll leaves them out.
        this.db.update2("readers", cv, "tag = ?", new String[]{tag});
    }

    @Override
    public List<Pair<String, Device>> getAll() {
        final List<Pair<String, Device>> all = new ArrayList<>();
        // An empty table, or one with only removed rows, gives an empty list.
        try (Cursor cursor = this.db.query2("readers", ReaderColumns.getColumns(), "removed = 0", null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Indices follow ReaderColumns.getColumns, with 0 being the tag paired with each
                // Device; column 8 may be null and is passed on as null.
                final ReaderSoftwareInfo software = new ReaderSoftwareInfo(cursor.getLong(5), cursor.getString(6), cursor.getString(7), cursor.isNull(8) ? null : cursor.getString(8));
                final DatecsVersion model = DatecsVersion.CREATOR.fromCode(cursor.getInt(2));
                // A model code that DatecsVersion does not know skips the row instead of failing
                // the whole list.
                if (model == null) {
                    continue;
                }
                final Device device = new Device(model, cursor.getString(1), DeviceColor.CREATOR.fromCode(cursor.getInt(3)), cursor.getString(4), ReaderFlags.Factory.fromBitmask(cursor.getLong(9)), software);
                all.add(new Pair<>(cursor.getString(0), device));
            }
        }
        return(all);
    }

    public ReaderTableImpl(final Database db) {
        super();
        this.db = db;
    }
}
