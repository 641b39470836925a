/*
 * Checks with Robolectric that HomeWatcher turns close-system-dialogs broadcasts and the custom
 * global-key broadcast into listener calls, and that stopWatch ends them. Each broadcast is sent
 * and the main looper drained, so the receiver has run before the next assertion.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeWatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent closeDialogs(String reason) {
        return new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", reason);
    }

    @Test
    public void keysReachListenerUntilStopWatch() {
        HomeWatcher watcher = new HomeWatcher(app);
        watcher.setOnHomePressedListener(new OnHomePressedListener() {
            public void onHomePressed() { heard.add("home"); }
            public void onHomeLongPressed() { heard.add("recent"); }
            public void onColorKeyPressed(String btnName) { heard.add("key:" + btnName); }
        });
        watcher.startWatch();

        send(closeDialogs("homekey"));
        send(closeDialogs("recentapps"));
        // A close broadcast with another reason, or with none, must reach no listener method,
        // hence three entries rather than five.
        send(closeDialogs("globalactions"));
        send(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        // The key extra arrives as btnName.
        send(new Intent("com.sdmc.customer.globalkey").putExtra("key", "red"));
        assertEquals(List.of("home", "recent", "key:red"), heard);

        watcher.stopWatch();
        // After stopWatch the same home broadcast adds nothing.
        send(closeDialogs("homekey"));
        assertEquals(3, heard.size());
    }
}
