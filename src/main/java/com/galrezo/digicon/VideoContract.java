/*
 * Holds constants only: a table name and one column name per field, each taken from
 * SearchManager's suggestion column names, so rows built on them already carry the names that
 * platform search reads.
 */
package com.galrezo.digicon;

import android.app.SearchManager;

/**
 * Names the table and columns VideoDbHelper builds searchResults.db from. The columns are the
 * search suggestion columns of SearchManager, so a cursor over the table can be handed out as
 * search suggestions as it is.
 */
public class VideoContract {
    public static final String TABLE_NAME = "video";

    /**
     * Text 1 is the suggestion's main line; text 2 below is its second line.
     */
    public static final String COLUMN_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String COLUMN_DESC = SearchManager.SUGGEST_COLUMN_TEXT_2;
    public static final String COLUMN_CARD_IMG = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
    public static final String COLUMN_CONTENT_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
    public static final String COLUMN_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
    public static final String COLUMN_VIDEO_WIDTH = SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH;
    public static final String COLUMN_VIDEO_HEIGHT = SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT;
    public static final String COLUMN_PURCHASE_PRICE = SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE;
    public static final String COLUMN_RENTAL_PRICE = SearchManager.SUGGEST_COLUMN_RENTAL_PRICE;
    public static final String COLUMN_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
    public static final String COLUMN_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
    /**
     * Picking a suggestion sends an intent with this column's action, and the next column's value
     * goes with it as extra data.
     */
    public static final String COLUMN_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
    public static final String COLUMN_ACTION_EXTRAS = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;
}
