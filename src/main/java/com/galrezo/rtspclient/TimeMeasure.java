/*
 * Keeps one start time, set at construction and reset by start(). end() can be called repeatedly,
 * and each call measures from that same start.
 */
package com.galrezo.rtspclient;

import android.util.Log;

/**
 * Measures the time between start and end and logs it under the given label.
 */
public class TimeMeasure {
    private static final String TAG = "UniqTV-TimeMeasure";
    private long mStart = System.currentTimeMillis();

    public void start() {
        mStart = System.currentTimeMillis();
    }

    public long end(String label) {
        long elapsed = System.currentTimeMillis() - mStart;
        Log.d(TAG, label + ": " + elapsed + " ms");
        return elapsed;
    }
}
