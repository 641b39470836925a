/*
 * Checks that a receiver built on a live host activity forwards package, time and connectivity
 * broadcasts to NativeSide, and that launchApplication starts a service named by package and
 * class. NativeSide keeps a static record shared by every test, so it is cleared first. Each
 * recorded call carries the instance that made it, which is what calls() filters on. Time on the
 * main looper only moves when the test advances it by hand, and that is how the delayed
 * connectivity report is pinned between two points.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.galrezo.host.HostActivity;
import com.galrezo.host.NativeSide;
import com.galrezo.host.ShadowIntentReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Package, time and connectivity broadcasts reach the native side; launchApplication. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIntentReceiver.class)
public class IntentReceiverTest {

    @Test
    public void broadcastsReachTheNativeSideAndLaunchStartsTheService() {
        NativeSide.clear();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        IntentReceiver receiver = new IntentReceiver(activity);

        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After 4900 ms the package and time changes have been forwarded but the connectivity
        // report is still pending; the next 200 ms step (5100 ms in all) lets it through, so its
        // delay lies between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, calls("onPackagesChanged", receiver).size());
        assertEquals(1, calls("onTimeChanged", receiver).size());
        assertTrue(calls("onNetworkStatusChanged", receiver).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Exactly one connectivity call is recorded for the one broadcast, and its single argument
        // is true.
        assertEquals(Arrays.asList(Arrays.asList(true)), calls("onNetworkStatusChanged", receiver));

        // getNextStartedService returns the earliest started service not yet taken, so the
        // component must match the explicit package and class passed here.
        receiver.launchApplication("com.example.app", "com.example.app.UpdateService");
        assertEquals(new ComponentName("com.example.app", "com.example.app.UpdateService"),
                shadowOf(activity).getNextStartedService().getComponent());
    }

    @Test
    public void launchApplicationBeforeAnyBroadcastStartsTheService() {
        // NativeSide is not cleared here because only the started service is checked, not any
        // recorded call.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        new IntentReceiver(activity).launchApplication("com.example.app", "com.example.app.UpdateService");
        assertEquals(new ComponentName("com.example.app", "com.example.app.UpdateService"),
                shadowOf(activity).getNextStartedService().getComponent());
    }

    /** The arguments of each call of the method from this receiver (the manifest declares another instance). */
    private static List<List<Object>> calls(String method, IntentReceiver receiver) {
        List<List<Object>> found = new ArrayList<>();
        for (NativeSide.Call call : NativeSide.calls(method)) {
            // Reference equality, so calls recorded by any other receiver instance are left out.
            if (call.from == receiver) found.add(call.args);
        }
        return found;
    }
}
