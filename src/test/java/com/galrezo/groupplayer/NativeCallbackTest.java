/*
 * A single test that plays a served transport stream through a GroupPlayer built with the third
 * argument true and no listener. It then reads back the calls that NativeSide recorded for the
 * state, duration, position and error methods. Each recorded call ends with the group's id, 100.
 * ShadowGroupPlayer stands in for GroupPlayer's methods under Robolectric for this class.
 */
package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrezo.host.HostActivity;
import com.galrezo.host.NativeSide;
import com.galrezo.host.ShadowGroupPlayer;
import com.galrezo.testsupport.MainLooper;
import com.galrezo.testsupport.MediaServer;
import com.galrezo.unifiedplayer.PlayerState;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With nativeSupported and no listener, events go to the native methods with the group's id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGroupPlayer.class)
public class NativeCallbackTest {

    @Test
    public void playbackEventsAndErrorsReachTheNativeSideWithId() throws Exception {
        // NativeSide keeps its calls in static state, so it is cleared first, and get(0) below
        // then sees only this test's calls.
        NativeSide.clear();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        GroupPlayer player = new GroupPlayer(100, activity, true);
        player.initPlayers("");
        try (MediaServer server = new MediaServer()) {
            player.play(server.url("sample.ts"));
            // Playback is stopped only after the first position update arrives, and this waits up
            // to 20 s for it.
            MainLooper.waitFor(() -> !NativeSide.calls("onPositionUpdateNative").isEmpty(), 20000, 100, 50);
            player.stop();
        }
        // Playing an empty URL after stop produces the error checked last: code 2 with "Trying to
        // play EMPTY url".
        player.play("");

        assertTrue(NativeSide.calls("onStateChangedOttNative").stream()
                .anyMatch(call -> call.args.equals(Arrays.asList(PlayerState.Playing, 100L))));
        List<Object> duration = NativeSide.calls("onDurationChangedNative").get(0).args;
        // The duration is checked against the range 5000 to 7000 ms rather than one exact value,
        // as an Integer followed by the id as a Long.
        assertTrue("duration " + duration, (Integer) duration.get(0) > 5000 && (Integer) duration.get(0) < 7000);
        assertEquals(100L, duration.get(1));
        assertEquals(100L, NativeSide.calls("onPositionUpdateNative").get(0).args.get(1));
        assertEquals(Arrays.asList(2, "Trying to play EMPTY url", 100L), NativeSide.calls("onErrorNative").get(0).args);
    }
}
