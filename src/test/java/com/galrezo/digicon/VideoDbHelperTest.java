/*
 * Checks the table that VideoDbHelper creates from a VideoContract. Rows insert and read back, a
 * row missing a required column is refused, and any version change, up or down, leaves the table
 * empty. row() builds a complete row so a test can remove one column to hit a constraint, and
 * count() counts rows through DatabaseUtils.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoDbHelperTest {
    private final VideoContract contract = new VideoContract();

    private VideoDbHelper helper() {
        return new VideoDbHelper(RuntimeEnvironment.getApplication(), contract);
    }

    /**
     * Fills every contract column except COLUMN_IS_LIVE; the query in storesAndReadsRows finds the
     * row with that column at 0, so the column defaults to 0.
     */
    private static ContentValues row(String name) {
        ContentValues values = new ContentValues();
        values.put(VideoContract.COLUMN_NAME, name);
        values.put(VideoContract.COLUMN_DESC, "desc");
        values.put(VideoContract.COLUMN_CARD_IMG, "http://127.0.0.1/card.png");
        values.put(VideoContract.COLUMN_CONTENT_TYPE, "video/mp2t");
        values.put(VideoContract.COLUMN_VIDEO_WIDTH, 1920);
        values.put(VideoContract.COLUMN_VIDEO_HEIGHT, 1080);
        values.put(VideoContract.COLUMN_PURCHASE_PRICE, "0");
        values.put(VideoContract.COLUMN_RENTAL_PRICE, "0");
        values.put(VideoContract.COLUMN_PRODUCTION_YEAR, "2020");
        values.put(VideoContract.COLUMN_DURATION, "6000");
        values.put(VideoContract.COLUMN_ACTION, "GLOBALSEARCH");
        values.put(VideoContract.COLUMN_ACTION_EXTRAS, "1");
        return values;
    }

    private static long count(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, VideoContract.TABLE_NAME);
    }

    @Test
    public void storesAndReadsRows() {
        SQLiteDatabase db = helper().getWritableDatabase();
        db.insertOrThrow(VideoContract.TABLE_NAME, null, row("News"));
        assertEquals("News", DatabaseUtils.stringForQuery(db, "SELECT " + VideoContract.COLUMN_NAME
                + " FROM " + VideoContract.TABLE_NAME + " WHERE " + VideoContract.COLUMN_IS_LIVE + " = ?",
                new String[] {"0"}));

        // With duration removed, insertOrThrow raises SQLiteConstraintException and the row count
        // stays at 1, so that column has to be supplied.
        ContentValues missing = row("Sport");
        missing.remove(VideoContract.COLUMN_DURATION);
        assertThrows(SQLiteConstraintException.class,
                () -> db.insertOrThrow(VideoContract.TABLE_NAME, null, missing));
        assertEquals(1, count(db));
    }

    @Test
    public void versionChangeEitherWayRebuildsTable() {
        VideoDbHelper helper = helper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insertOrThrow(VideoContract.TABLE_NAME, null, row("News"));
        // onUpgrade is called directly for 1 to 2 and leaves no rows, so an upgrade drops the data
        // instead of migrating it.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, count(db));

        // A file left by a newer version: opening it again downgrades.
        db.insertOrThrow(VideoContract.TABLE_NAME, null, row("News"));
        // Stamping the file as version 2, above the helper's version 1 that the reopen reports,
        // makes the next open a downgrade, and that also empties the table.
        db.setVersion(2);
        // Closing first makes the fresh helper reopen the file and read the stored version,
        // instead of reusing the open database.
        helper.close();
        db = helper().getWritableDatabase();
        assertEquals(1, db.getVersion());
        assertEquals(0, count(db));
    }
}
