/*
 * Stand-in for the SDMC vendor platform library (com.sdmc.platformapi.PlatformApi). It reads the
 * device serial from the vendor content provider with authority com.sdmc.platformapi; that
 * provider's stand-in is stubs/host/com/sdmc/platformapi/PlatformApiProvider.java.
 */
package com.sdmc.platformapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PlatformApi {
    public static final Uri SERIAL_URI = Uri.parse("content://com.sdmc.platformapi/serialno");
    public static final String COLUMN_VALUE = "value";

    private final Context mContext;

    public PlatformApi(Context context) {
        mContext = context;
    }

    /** The device serial, or "" when the provider gives none. */
    public String getSerialNumber() {
        try (Cursor cursor = mContext.getContentResolver().query(SERIAL_URI, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String serial = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
                return serial != null ? serial : "";
            }
        }
        return "";
    }
}
