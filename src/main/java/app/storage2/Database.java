/*
 * Thin table-access interface over SQLite insert, update and query. A helper lets callers pass a
 * bit mask that nulls out trailing query arguments.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;

public interface Database {

    public long insert2(final String table, final ContentValues cv);

    public int update2(final String table, final ContentValues cv, final String whereClause, final String[] whereArgs);

    public Cursor query2(final String table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy);

    // Applies the default arguments selected by the bit mask, then delegates to query2.
    public static final class DatabaseDefaults {
        public static Cursor queryWithDefaults (final Database database, final java.lang.String table , final java.lang.String[] columns , final java.lang.String selection , final java.lang.String[] selectionArgs , final java.lang.String groupBy , final java.lang.String having , final java.lang.String orderBy , int default_bits, Object default_obj){
        // A non-null default_obj throws before any query runs, whatever the bits are.
        if (default_obj != null) { throw(new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: query") );}
        final java.lang.String                  queryTable         = table;
		final java.lang.String[]                queryColumns       = columns;
		// Each bit from 0x4 to 0x40 replaces one argument with null: 0x4 the selection, 0x8 the
		// selection arguments, 0x10 group by, 0x20 having and 0x40 order by. Table and columns
		// always pass through unchanged.
		final java.lang.String                  querySelection     = ((default_bits & 0x00000004)              != 0 ? null            : selection);
		final java.lang.String[]                querySelectionArgs = ((default_bits & 0x00000008)              != 0 ? null            : selectionArgs);
		final java.lang.String                  queryGroupBy       = ((default_bits & 0x00000010)              != 0 ? null            : groupBy);
		final java.lang.String                  queryHaving        = ((default_bits & 0x00000020)              != 0 ? null            : having);
		// For example, bits 0x70 keep the selection but drop grouping, having and ordering, so
		// every matching row comes back in no set order.
		final java.lang.String                  queryOrderBy       = ((default_bits & 0x00000040)              != 0 ? null            : orderBy);
        return database.query2(queryTable, queryColumns, querySelection, querySelectionArgs, queryGroupBy, queryHaving, queryOrderBy);
    }

    }

}
