/*
 * Opens a versioned SQLite database whose single table is created from a caller-supplied
 * statement; when the version rises, that table is dropped and created again.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one database and creates its table with the given query.
 */
public class DbHelper extends SQLiteOpenHelper {

    private final String mTableName;
    private final String mCreateQuery;

    public DbHelper(Context context, String dbName, int version, String tableName,
            String createQuery) {
        // A null cursor factory means the default cursors.
        super(context, dbName, null, version);
        mTableName = tableName;
        mCreateQuery = createQuery;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mCreateQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every row stored under the old version is lost; the table name goes into the SQL
        // unquoted.
        db.execSQL("drop table if exists " + mTableName + ";");
        onCreate(db);
    }
}
