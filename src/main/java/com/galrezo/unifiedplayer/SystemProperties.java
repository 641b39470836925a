/*
 * Reads a platform system property by loading the hidden android.os.SystemProperties class at run
 * time.
 */
package com.galrezo.unifiedplayer;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties through reflection, as NativePlayer.getVMXChipID does.
 */
public class SystemProperties {
    private static final String TAG = "SystemProperties";

    /**
     * Returns "" when the property is unset or cannot be read.
     */
    public static String read(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // get is static, so the receiver c is ignored; the second argument is the value an
            // unset key returns.
            return (String) get.invoke(c, key, "");
        } catch (Exception e) {
            Log.d(TAG, "Error reading " + key + ": " + e.getMessage());
        }
        return "";
    }
}
