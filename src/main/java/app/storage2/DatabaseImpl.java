/*
 * Implements Database by asking the provider function for an SQLiteDatabase on every call and
 * forwarding to its insert, update or query.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function0;

public final class DatabaseImpl implements Database {

    private final Function0<SQLiteDatabase> provider;

    @Override
    public long insert2(final String table, final ContentValues cv) {
        // Because the null-column hack is null, an empty ContentValues makes the insert fail. The
        // result is the new row id, or -1 on error.
        return(this.provider.invoke().insert(table, null, cv));
    }

    @Override
    public int update2(final String table, final ContentValues cv, final String whereClause, final String[] whereArgs) {
        // Returns the number of rows changed.
        return(this.provider.invoke().update(table, cv, whereClause, whereArgs));
    }

    @Override
    public Cursor query2(final String table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy) {
        return(this.provider.invoke().query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public DatabaseImpl(final Function0<SQLiteDatabase> provider) {
        super();
        this.provider = provider;
    }
}
