/*
 * Finds the folder the installer unpacked the app's native libraries into, ready for appending a
 * file name.
 */
package com.galrezo.unifiedplayer;

import android.content.Context;

public class Util {
    /**
     * The app's native library folder, ending in "/".
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir + "/";
    }
}
