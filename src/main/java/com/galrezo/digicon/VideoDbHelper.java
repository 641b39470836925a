/*
 * Creates and versions the SQLite file holding one table whose table and column names come from
 * the VideoContract instance passed in. Any version change, up or down, drops that table and
 * recreates it empty.
 */
package com.galrezo.digicon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade on existing installs, which deletes every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "searchResults.db";

    /**
     * Read in onCreate and onUpgrade; SQLiteOpenHelper runs those only when a database is first
     * opened, after the constructor has set this.
     */
    private VideoContract mVideoContract;

    public VideoDbHelper(Context context, VideoContract videoContract) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mVideoContract = videoContract;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so it is filled in when omitted. Every
        // other column except the live flag is NOT NULL, so each insert must supply all of them.
        final String SQL_CREATE_TABLE = "CREATE TABLE " +
                mVideoContract.TABLE_NAME + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                mVideoContract.COLUMN_NAME + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_DESC + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_CARD_IMG + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_CONTENT_TYPE + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_IS_LIVE + " INTEGER DEFAULT 0, " +
                mVideoContract.COLUMN_VIDEO_WIDTH + " INTEGER NOT NULL, " +
                mVideoContract.COLUMN_VIDEO_HEIGHT + " INTEGER NOT NULL, " +
                mVideoContract.COLUMN_PURCHASE_PRICE + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_RENTAL_PRICE + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_PRODUCTION_YEAR + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_DURATION + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_ACTION + " TEXT NOT NULL, " +
                mVideoContract.COLUMN_ACTION_EXTRAS + " TEXT NOT NULL " +
                " );";
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + mVideoContract.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so routing it here turns a downgrade into
        // the same drop-and-recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

}
