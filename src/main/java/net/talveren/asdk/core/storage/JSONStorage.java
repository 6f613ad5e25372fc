/*
 * Stores JSON strings and image blobs in one SQLite table, with at most one row per _key, plus a
 * filter label, a sub-filter label and a date string on each row. Reads hand back raw cursors over
 * all seven columns, in the order that the COLUM_INDEX_ constants address. Writes go through
 * insert, replace (update by key or insert) and delete, and they take the write lock of a shared
 * read-write lock. setSubFilterList scans the table and caches the distinct sub-filters, which
 * getSubFilterList then returns.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.GLog;

public class JSONStorage {
    private static final String TAG = "JSONStorage";

    /**
     * Opened through DbHelper at schema version 1.
     */
    private static final String DB_NAME = "json_data.db";

    public static final String TABLE_NAME = "json_data";

    public static final String COLUM_ID = "_id";
    public static final String COLUM_FILTER = "_filter";
    public static final String COLUM_DATE = "_date";
    public static final String COLUM_BLOB = "_image";
    public static final String COLUM_JSON = "_json_string";
    public static final String COLUM_FILTER_SUB = "_filtersub";
    public static final String COLUM_KEY = "_key";

    /**
     * Positions in the array from getColums; these and that array must be changed together or
     * cursor reads pick the wrong column.
     */
    public static final int COLUM_INDEX_ID = 0;
    public static final int COLUM_INDEX_FILTER = 1;
    public static final int COLUM_INDEX_DATE = 2;
    public static final int COLUM_INDEX_BLOB = 3;
    public static final int COLUM_INDEX_JSON = 4;
    public static final int COLUM_INDEX_FILTER_SUB = 5;
    public static final int COLUM_INDEX_KEY = 6;

    /**
     * Writers hold the write lock; the limited cursor queries and setSubFilterList hold the read
     * lock. Being re-entrant, it lets replace call the public insert while it already holds the
     * write lock.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();

    private String mCreateTableQuery;

    public JSONStorage(Context context) {
        // _key is unique, so a plain insert of a key that already exists fails; replace is the way
        // to overwrite a row by key.
        final String CREATE_TABLE_QUERY = "create table if not exists " + TABLE_NAME + "("
                + COLUM_ID + " integer primary key autoincrement," + COLUM_FILTER + " text,"
                + COLUM_DATE + " text," + COLUM_BLOB + " blob," + COLUM_JSON + " text,"
                + COLUM_FILTER_SUB + " text," + COLUM_KEY + " text unique);";
        mCreateTableQuery = CREATE_TABLE_QUERY;
        mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME, CREATE_TABLE_QUERY);
    }

    private DbHelper mDbHelper;

    /**
     * Cache filled by setSubFilterList; it stays null until that method has run.
     */
    private String[] mFilter;

    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * Returns null when the query throws SQLException; selection must not be null because each
     * entry is logged before the query.
     */
    public Cursor getDataFilterCursor(String where, String[] selection) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;

        GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
        for (int i = 0; i < selection.length; i++) {
            GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);

        }
        try {
            c = db.query(JSONStorage.TABLE_NAME, getColums(), where, selection, null, null, null);
        } catch (SQLException e) {
            GLog.printStackTrace(TAG, e);
        }
        return c;
    }

    /**
     * The limit becomes the query's LIMIT clause, e.g. 10 gives "10".
     */
    public Cursor getDataFilterCursor(String where, String[] selection, int limit) {
        mLock.readLock().lock();

        Cursor c = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
        for (int i = 0; i < selection.length; i++) {
            GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);

        }
        try {
            c = db.query(JSONStorage.TABLE_NAME, getColums(), where, selection, null, null, null,
                    String.valueOf(limit));
        } catch (SQLException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            mLock.readLock().unlock();
        }
        return c;
    }

    /**
     * orderBy is passed as a raw ORDER BY clause such as "_date DESC"; null leaves the order to
     * SQLite.
     */
    public Cursor getDataFilterCursor(String where, String[] selection, String orderBy, int limit) {
        mLock.readLock().lock();

        Cursor c = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
        for (int i = 0; i < selection.length; i++) {
            GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);
        }

        try {
            c = db.query(JSONStorage.TABLE_NAME, getColums(), where, selection, null, null, orderBy,
                    String.valueOf(limit));
        } catch (SQLException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            mLock.readLock().unlock();
        }
        return c;
    }

    /**
     * Returns the new row id, 0 when cv holds _id, or the -1 that SQLiteDatabase.insert gives on
     * failure, such as a duplicate _key.
     */
    public long insert(ContentValues cv) {
        long l = 0;
        try {
            mLock.writeLock().lock();

            // Row ids are left to autoincrement; replace is the only path that writes an explicit
            // _id.
            if (cv.containsKey(COLUM_ID)) {
                GLog.e(TAG, "Culom _id is autoincrement.");
                return l;
            }

            l = mDbHelper.getWritableDatabase().insert(TABLE_NAME, null, cv);
            if (l > 0) {
                GLog.i(TAG, "[Insert] success:" + l);
            } else {
                GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
            }
        } finally {
            mLock.writeLock().unlock();
        }
        return l;
    }

    /**
     * Counts rows written; with three values of which one repeats an existing _key, it returns 2.
     * One writable database is fetched and shared across the loop.
     */
    public int insert(List<ContentValues> cvs) {
        try {
            mLock.writeLock().lock();
            int ct = 0;
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            for (ContentValues cv : cvs) {
                ct += insert(cv, db) > 0 ? 1 : 0;
            }
            return ct;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Performs no locking; callers must already hold the write lock.
     */
    private long insert(ContentValues cv, SQLiteDatabase db) {
        long l = 0;
        if (cv.containsKey(COLUM_ID)) {
            GLog.e(TAG, "Culom _id is autoincrement.");
            return l;
        }

        l = db.insert(TABLE_NAME, null, cv);
        if (l > 0) {
            GLog.i(TAG, "[Insert] success:" + l);
        } else {
            GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
        }
        return l;
    }

    /**
     * Overwrites any _date in cv with the current epoch milliseconds as a string, which changes
     * the caller's ContentValues.
     */
    public long insertWithCurrentDate(ContentValues cv) {
        cv.put(COLUM_DATE, String.valueOf(System.currentTimeMillis()));
        return insert(cv);

    }

    /**
     * Looks up the row with the same _key; if there is none it inserts, otherwise it copies that
     * row's _id into cv so db.replace overwrites that row in place and keeps its id.
     */
    public long replace(ContentValues cv) {
        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            String key = cv.getAsString(COLUM_KEY);

            String selection[] = {
                key
            };

            Cursor c = db.query(TABLE_NAME, getColums(), COLUM_KEY + " = ?", selection, null, null,
                    null);

            if (c.getCount() <= 0) {
                c.close();
                // Takes the write lock a second time on the same thread, which the re-entrant lock
                // allows.
                return insert(cv);
            } else {
                c.moveToFirst();
                cv.put(COLUM_ID, Long.valueOf(c.getInt(COLUM_INDEX_ID)));
                c.close();
                return db.replace(TABLE_NAME, null, cv);
            }
        } finally {
            mLock.writeLock().unlock();
        }

    }

    /**
     * Same lookup and replace for each value under one write lock, using the lock-free private
     * insert.
     */
    public int replace(List<ContentValues> cvs) {
        Map<Long, Boolean> ret = new HashMap<Long, Boolean>();
        SQLiteDatabase db = null;
        try {
            mLock.writeLock().lock();
            db = mDbHelper.getWritableDatabase();
            for (ContentValues cv : cvs) {

                String key = cv.getAsString(COLUM_KEY);

                String selection[] = {
                    key
                };

                Cursor c = db.query(TABLE_NAME, getColums(), COLUM_KEY + " = ?", selection, null,
                        null, null);

                long l;
                if (c.getCount() <= 0) {
                    l = insert(cv, db);
                } else {
                    c.moveToFirst();
                    cv.put(COLUM_ID, Long.valueOf(c.getInt(COLUM_INDEX_ID)));
                    l = db.replace(TABLE_NAME, null, cv);
                }
                if (l > 0) {
                    ret.put(l, true);
                }

                c.close();

            }
        } finally {

            mLock.writeLock().unlock();
        }
        // Only rows written get a positive row id and an entry, so failed rows are not counted;
        // results are keyed by row id, so the result is distinct ids written.
        return ret.size();

    }

    /**
     * Returns the number of rows removed; a null where clause removes every row.
     */
    public int delete(String where, String[] selection) {
        int i = 0;
        try {
            mLock.writeLock().lock();
            i = mDbHelper.getWritableDatabase().delete(TABLE_NAME, where, selection);
        } finally {
            mLock.writeLock().unlock();
        }

        return i;
    }

    /**
     * PNG compression is lossless, so Bitmap.compress ignores quality for this format; returns
     * null for a null bitmap.
     */
    public byte[] getByteFromBitmap(Bitmap bmp, int quality) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, quality, bs);
        return bs.toByteArray();
    }

    /**
     * Keeps non-empty sub-filters from rows whose filter equals the given one, or from all rows
     * when filter is null, once each in cursor order; rows (a,x), (a,y), (b,z), (a,x) with filter
     * "a" give [x, y].
     */
    public void setSubFilterList(String filter) {
        List<String> filters = new ArrayList<String>();
        Cursor c = null;
        try {
            mLock.readLock().lock();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            c = db.query(JSONStorage.TABLE_NAME, getColums(), null, null, null, null, null);
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                if (filter == null || c.getString(COLUM_INDEX_FILTER).equals(filter)) {
                    String sub = c.getString(COLUM_INDEX_FILTER_SUB);
                    if (sub.length() > 0 && filters.contains(sub) == false) {
                        GLog.i(TAG, "[Filter_List] add:" + sub);
                        filters.add(sub);
                    }
                }
            }

            // The cache is replaced in one assignment, so readers see either the old array or the
            // new one.
            mFilter = filters.toArray(new String[0]);

        } finally {
            c.close();
            mLock.readLock().unlock();
        }

    }

    public String[] getSubFilterList() {
        return mFilter;
    }

    /**
     * Builds a new array on each call, in the order fixed by the COLUM_INDEX_ constants.
     */
    public String[] getColums() {
        String[] colums = {
                COLUM_ID, COLUM_FILTER, COLUM_DATE, COLUM_BLOB, COLUM_JSON, COLUM_FILTER_SUB,
                COLUM_KEY
        };
        return colums;
    }

    /**
     * Expects a cursor made with getColums; it logs the blob's length rather than its bytes and
     * leaves the cursor on its last row.
     */
    public void logRecord(Cursor c) {
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            GLog.i(TAG,
                    "[RECORD] |" + c.getInt(COLUM_INDEX_ID) + "|" + c.getString(COLUM_INDEX_FILTER)
                            + "|" + c.getString(COLUM_INDEX_DATE) + "|"
                            + c.getBlob(COLUM_INDEX_BLOB).length + "|"
                            + c.getString(COLUM_INDEX_JSON) + "|"
                            + c.getString(COLUM_INDEX_FILTER_SUB) + "|"
                            + c.getString(COLUM_INDEX_KEY) + "|");
        }
    }

    /**
     * Uses "if not exists", so calling it while the table exists changes nothing.
     */
    public void createTable() {
        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.execSQL(mCreateTableQuery);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Removes the table and every stored row; createTable builds it again.
     */
    public void dropTable() {

        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            final String dropTableQuery = "drop table if exists " + TABLE_NAME + ";";
            db.execSQL(dropTableQuery);
        } finally {
            mLock.writeLock().unlock();
        }

    }

}
