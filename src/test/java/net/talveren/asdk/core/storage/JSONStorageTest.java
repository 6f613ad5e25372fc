/*
 * Runs the JSON storage against a Robolectric application and checks its behavior through its
 * public methods: inserts, replaces, filtered cursors, deletes, sub-filter lists, bitmap bytes,
 * table drop and create, and record logging. Each test starts from an emptied table and builds
 * rows with the row helper. It reads the JSON column back through the json helper, which closes
 * the cursor it is given.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies an Android runtime, so the SQLite calls run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONStorageTest {

    private JSONStorage storage;

    @Before
    public void setUp() {
        storage = new JSONStorage(RuntimeEnvironment.getApplication());
        // A null selection is expected to remove every row, so the counts in each test start at
        // zero.
        storage.delete(null, null);
    }

    /**
     * Every row gets the same two-byte blob; only key, filter, sub-filter and JSON vary.
     */
    private static ContentValues row(String key, String filter, String sub, String json) {
        ContentValues cv = new ContentValues();
        cv.put(JSONStorage.COLUM_KEY, key);
        cv.put(JSONStorage.COLUM_FILTER, filter);
        cv.put(JSONStorage.COLUM_FILTER_SUB, sub);
        cv.put(JSONStorage.COLUM_JSON, json);
        cv.put(JSONStorage.COLUM_BLOB, new byte[] {1, 2});
        return cv;
    }

    /**
     * Walks the rows by position and closes the cursor, so each caller must pass a fresh cursor
     * and not reuse it afterwards.
     */
    private String[] json(Cursor c) {
        String[] out = new String[c.getCount()];
        for (int i = 0; i < out.length; i++) {
            c.moveToPosition(i);
            out[i] = c.getString(JSONStorage.COLUM_INDEX_JSON);
        }
        c.close();
        return out;
    }

    @Test
    public void insertRefusesIdAndCountsRows() {
        assertTrue(storage.insert(row("a", "f", "s", "{}")) > 0);
        ContentValues withId = row("b", "f", "s", "{}");
        withId.put(JSONStorage.COLUM_ID, 99L);
        // A row that carries its own _id is expected to be refused, with a return of 0.
        assertEquals(0, storage.insert(withId));
        // the second "a" breaks the unique key, the row with _id is refused
        assertEquals(1, storage.insert(Arrays.asList(row("c", "f", "s", "{}"), row("a", "f", "s", "{}"), withId)));
        // A null selection with no arguments selects every row: "a" from the first insert and "c".
        assertEquals(2, storage.getDataFilterCursor(null, new String[0]).getCount());
    }

    @Test
    public void insertWithCurrentDateStampsTheRow() {
        long before = System.currentTimeMillis();
        storage.insertWithCurrentDate(row("a", "f", "s", "{}"));
        Cursor c = storage.getDataFilterCursor(JSONStorage.COLUM_KEY + " = ?", new String[] {"a"});
        c.moveToFirst();
        // The date column is read as a string and parsed as a long, so it is expected to hold
        // epoch millis taken at insert time.
        assertTrue(Long.parseLong(c.getString(JSONStorage.COLUM_INDEX_DATE)) >= before);
        c.close();
    }

    @Test
    public void replaceKeepsOneRowPerKey() {
        storage.replace(row("a", "f", "s", "{\"v\":1}"));
        storage.replace(row("a", "f", "s", "{\"v\":2}"));
        // The list replace counts both rows, and "a" keeps a single row holding the newest JSON.
        assertEquals(2, storage.replace(Arrays.asList(row("a", "f", "s", "{\"v\":3}"), row("b", "f", "s", "{}"))));
        // Ordered by key with a limit of 10, the rows come back as a then b.
        assertArrayEquals(new String[] {"{\"v\":3}", "{}"},
                json(storage.getDataFilterCursor(null, new String[0], JSONStorage.COLUM_KEY, 10)));
    }

    @Test
    public void filterCursorsSelectLimitAndOrder() {
        storage.insert(Arrays.asList(row("b", "x", "s", "2"), row("a", "x", "s", "1"), row("c", "y", "s", "3")));
        String where = JSONStorage.COLUM_FILTER + " = ?";
        // Without an order, the rows are expected in insertion order: b ("2") before a ("1").
        assertArrayEquals(new String[] {"2", "1"}, json(storage.getDataFilterCursor(where, new String[] {"x"})));
        // The limit alone keeps the first of those rows.
        assertArrayEquals(new String[] {"2"}, json(storage.getDataFilterCursor(where, new String[] {"x"}, 1)));
        // Ordering by the key column reverses them to a, then b.
        assertArrayEquals(new String[] {"1", "2"},
                json(storage.getDataFilterCursor(where, new String[] {"x"}, JSONStorage.COLUM_KEY, 5)));
    }

    @Test
    public void deleteRemovesMatchingRows() {
        storage.insert(Arrays.asList(row("a", "x", "s", "1"), row("b", "y", "s", "2")));
        // The return is the number of deleted rows, and only the row with the other filter
        // remains.
        assertEquals(1, storage.delete(JSONStorage.COLUM_FILTER + " = ?", new String[] {"x"}));
        assertArrayEquals(new String[] {"2"}, json(storage.getDataFilterCursor(null, new String[0])));
    }

    @Test
    public void subFilterListIsDistinctPerFilter() {
        storage.insert(Arrays.asList(row("a", "x", "s1", "1"), row("b", "x", "s1", "2"), row("c", "x", "", "3"),
                row("d", "y", "s2", "4"), row("e", "x", "s3", "5")));
        storage.setSubFilterList("x");
        // For filter x, the duplicate s1 appears once and the empty sub-filter is left out.
        assertArrayEquals(new String[] {"s1", "s3"}, storage.getSubFilterList());
        storage.setSubFilterList(null);
        // A null filter collects the sub-filters of every filter.
        assertArrayEquals(new String[] {"s1", "s2", "s3"}, storage.getSubFilterList());
    }

    @Test
    public void byteFromBitmapIsPng() {
        // A null bitmap gives null instead of throwing.
        assertNull(storage.getByteFromBitmap(null, 100));
        // Only the decodability and the 3x2 size of the bytes are checked.
        byte[] png = storage.getByteFromBitmap(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), 100);
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
    }

    @Test
    public void dropAndCreateTable() {
        storage.insert(row("a", "x", "s", "1"));
        storage.dropTable();
        try {
            storage.getDataFilterCursor(null, new String[0]).getCount();
            throw new AssertionError("table still there");
        } catch (SQLiteException | NullPointerException expected) {
        }
        storage.createTable();
        // createTable is expected to bring back an empty table.
        assertEquals(0, storage.getDataFilterCursor(null, new String[0]).getCount());
    }

    @Test
    public void logRecordReadsEveryColumn() {
        storage.insert(row("a", "x", "s", "1"));
        Cursor c = storage.getDataFilterCursor(null, new String[0]);
        storage.logRecord(c);
        // A fresh cursor sits at position -1, so logRecord is expected to leave it on the first
        // row.
        assertEquals(0, c.getPosition());
        c.close();
    }
}
