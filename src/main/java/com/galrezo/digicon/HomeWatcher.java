/*
 * Turns system broadcasts into OnHomePressedListener callbacks. The constructor builds a filter
 * for the close-system-dialogs action and a custom global-key action. setOnHomePressedListener
 * creates the inner receiver, and startWatch and stopWatch register and unregister it, so a
 * listener must be set before startWatch or nothing is registered.
 */
package com.galrezo.digicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeWatcher {
    private static final String TAG = "[HomeWatcher-java]";
    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    /**
     * Null until setOnHomePressedListener runs; while it is null, startWatch and stopWatch do
     * nothing.
     */
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        Log.i(TAG, "Created");
        this.mContext = context;
        this.mFilter = new IntentFilter();
        this.mFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        this.mFilter.addAction("com.sdmc.customer.globalkey");
    }

    public void setOnHomePressedListener(OnHomePressedListener onHomePressedListener) {
        this.mListener = onHomePressedListener;
        // Call this before startWatch, because stopWatch unregisters whichever receiver is held
        // when it runs.
        this.mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if (this.mReceiver != null) {
            // Registered as not exported, so broadcasts sent by other apps are not delivered to
            // it.
            this.mContext.registerReceiver(this.mReceiver, this.mFilter, Context.RECEIVER_NOT_EXPORTED);
        }

    }

    public void stopWatch() {
        if (this.mReceiver != null) {
            this.mContext.unregisterReceiver(this.mReceiver);
        }

    }

    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts without a reason are ignored, as are reasons other than the two
                // below, such as SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS.
                if (reason != null) {
                    Log.i(TAG, "action:" + action + ", reason:" + reason);
                    if (HomeWatcher.this.mListener != null) {
                        // For example, a close-system-dialogs broadcast with reason "recentapps"
                        // skips this branch and calls onHomeLongPressed.
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            HomeWatcher.this.mListener.onHomePressed();
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            HomeWatcher.this.mListener.onHomeLongPressed();
                        }
                    }
                }
            }
            // Checked separately from the first branch, and the "key" extra is passed as is, so it
            // is null when the broadcast does not carry one.
            if (action.equals("com.sdmc.customer.globalkey")) {
                HomeWatcher.this.mListener.onColorKeyPressed(intent.getStringExtra("key"));
            }

        }
    }
}
