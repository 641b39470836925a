/*
 * Keeps the most recently built instance in a static field so other code can reach it, and
 * forwards permission results to native code.
 */
package com.galrezo.digicon;

import android.content.Context;
import android.util.Log;

public class PermissionsObserver {
    private static final String TAG = "[PermissionsObserver-java]";
    /**
     * Null until the first construction; each new instance replaces it.
     */
    private static PermissionsObserver instance;
    private Context mContext;

    public PermissionsObserver(Context context) {
        instance = this;
        Log.i(TAG, "Created");
        mContext = context;
    }

    public static PermissionsObserver getInstance() {
        return instance;
    }

    public void sendPermissionGrantedResult(boolean result) {
        Log.i(TAG, "sendPermissionGrantedResult: " + result);
        permissionGrantedResult(result);
    }

    public native void permissionGrantedResult(boolean result);
}
