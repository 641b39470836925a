/*
 * Checks that each new PermissionsObserver replaces the static instance, and that
 * sendPermissionGrantedResult forwards its boolean to NativeSide tagged with the sending instance.
 * NativeSide keeps a static record shared across tests, so it is cleared first.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galrezo.host.HostActivity;
import com.galrezo.host.NativeSide;
import com.galrezo.host.ShadowPermissionsObserver;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The last observer built is the instance, and its result reaches the native side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPermissionsObserver.class)
public class PermissionsObserverTest {

    @Test
    public void resultOfTheLastObserverReachesTheNativeSide() {
        NativeSide.clear();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A first observer is built and dropped so the test can show that the later construction
        // replaced it.
        new PermissionsObserver(activity);
        PermissionsObserver last = new PermissionsObserver(activity);
        assertSame(last, PermissionsObserver.getInstance());

        PermissionsObserver.getInstance().sendPermissionGrantedResult(true);
        List<NativeSide.Call> calls = NativeSide.calls("permissionGrantedResult");
        assertEquals(1, calls.size());
        // from holds the instance that made the call, so this proves the result came from the last
        // observer and not the first.
        assertSame(last, calls.get(0).from);
        assertEquals(Arrays.asList(true), calls.get(0).args);
    }
}
