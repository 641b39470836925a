/*
 * Relays system broadcasts about installed packages, clock changes and connectivity to native
 * methods. The context constructor registers this one instance under three filters. onReceive
 * dispatches by action to onPackagesChanged, onTimeChanged or a delayed onNetworkStatusChanged.
 * launchApplication starts a service by component name through the stored context, which onReceive
 * replaces with the context of each broadcast.
 */
package com.galrezo.digicon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {
    private String TAG = "[IntentReceiver-java]";
    /**
     * Set by the context constructor and replaced on every onReceive; the no-argument constructor
     * leaves it null until a broadcast arrives.
     */
    private Context context;

    /**
     * Registers nothing and leaves context null.
     */
    public IntentReceiver() {
        Log.i(TAG, "IntentReceiver constructor with empty arguments");
    }

    public IntentReceiver(Context context) {
        Log.i(TAG, "Created");
        this.context = context;

        IntentFilter packageChangeIntentFilter = new IntentFilter();
        packageChangeIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageChangeIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: data URI, and a filter that declares actions but no
        // scheme would not match them.
        packageChangeIntentFilter.addDataScheme("package");

        IntentFilter timeIntentFilter = new IntentFilter();
        // TIME_TICK is registered but onReceive has no branch for it, so ticks arrive and are
        // ignored.
        timeIntentFilter.addAction("android.intent.action.TIME_TICK");
        timeIntentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        timeIntentFilter.addAction("android.intent.action.TIME_SET");

        // Each filter is a separate registration of this same object.
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(this, packageChangeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(this, timeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            String action = intent.getAction();
            // Both actions lead to the same native call, and no package name is passed.
            if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_REMOVED")) {
                Log.i(TAG, "Received intent: " + action);
                onPackagesChanged();
            }

            if (action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                Log.i(TAG, "Received intent: " + action);
                onTimeChanged();
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.i(TAG, "Received intent: " + action);
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // True only when there is an active network that is both connected and available;
                // no active network gives false.
                final boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
                Log.d("NetworkReceiver", "CONNECTIVITY_ACTION received: " + isConnected + ", sending signal after 5000ms");
                // Report the new network state to the native side after a delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isConnected is captured at broadcast time, so the native side gets the
                        // state from 5000 ms earlier; two quick changes give two calls in the same
                        // order on the main looper.
                        onNetworkStatusChanged(isConnected);
                    }
                }, 5000);
            }
        } catch (Exception e) {
            // Any exception, including one from a null action, is logged without its stack trace
            // and dropped.
            Log.e(TAG, "Error while handling intent");
        }
    }

    public void launchApplication(String appName, String className) {
        Log.i(TAG, "Launching app: " + appName);
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(appName, className));
        // Uses startService, so className must name a service component, and this needs context to
        // be set first.
        context.startService(launchIntent);
    }

    public native void onPackagesChanged();

    public native void onTimeChanged();

    native void onNetworkStatusChanged(boolean status);
}
