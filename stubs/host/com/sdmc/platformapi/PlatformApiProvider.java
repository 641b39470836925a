/*
 * Stand-in for the SDMC vendor content provider (authority com.sdmc.platformapi) that the firmware
 * provides and PlatformApi reads. It answers the device serial, the system property ro.serialno,
 * as one row in column "value". A run registers it under that authority (under Robolectric:
 * buildContentProvider(PlatformApiProvider.class).create(info) with a ProviderInfo of that
 * authority, and the same info added to the package manager, where SdmcSerial looks it up).
 */
package com.sdmc.platformapi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemProperties;

public class PlatformApiProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!PlatformApi.SERIAL_URI.equals(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {PlatformApi.COLUMN_VALUE});
        cursor.addRow(new Object[] {SystemProperties.get("ro.serialno", "")});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
