package com.galrezo.nativeplayer;

import static com.galrezo.testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MediaServer;
import com.galrezo.unifiedplayer.SubtitleView;
import com.galrezo.unifiedplayer.UnifiedPlayer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** NativePlayer playback and its external subtitles: nativeplayer:// URLs through GroupPlayer on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerPlaybackTest {
    /**
     * The URL only keys the MediaInfo registered in setUp for the shadow MediaPlayer.
     */
    private static final String VOD = "http://127.0.0.1:9/vod.ts";

    private final List<String> events = new CopyOnWriteArrayList<>();
    private HostActivity activity;
    private GroupPlayer group;

    @Before
    public void setUp() {
        // A duration of 6000 ms and a preparation delay of 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOD), new MediaInfo(6000, 100));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        group = HostGroup.start(activity, (name, args) -> {
            // Events with null arguments are skipped, so every recorded string has the form "name
            // [args]".
            if (args != null && !name.equals("onExoPlayerInitialized")) events.add(name + " " + Arrays.toString(args));
        });
    }

    @After
    public void tearDown() throws Exception {
        group.stop();
        // Runs the looper for 200 ms so the work posted by stop completes before the next test.
        waitFor(() -> false, 200);
    }

    @Test
    public void urlPlaysPausesResumesSeeksStopsAndPlaysFromPosition() throws Exception {
        group.play("nativeplayer://" + VOD);
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]") && has("onPositionUpdate"), 10000));
        // The first event is state 2048, and state 16 comes before state 2, which is the one every
        // test waits for.
        assertEquals("onStateChanged [2048]", events.get(0));
        assertTrue(events.indexOf("onStateChanged [16]") < events.indexOf("onStateChanged [2]"));
        // The duration update carries the 6000 ms from the MediaInfo.
        assertTrue(events.contains("onDurationUpdate [6000]"));

        group.pause();
        // Pause and resume report their states at once, so last() is checked without waiting.
        assertEquals("onStateChanged [4]", last());
        group.play();
        assertEquals("onStateChanged [2]", last());

        group.seekTo(4000);
        assertTrue(waitFor(() -> group.getCurrentPosition() >= 4000, 2000));
        group.stop();
        assertEquals("onStateChanged [8]", last());

        events.clear();
        // Playing from a 3000 ms start puts the position at 3000 or later by the time state 2 is
        // reported.
        group.play("nativeplayer://" + VOD, 3000);
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]"), 10000));
        assertTrue(String.valueOf(group.getCurrentPosition()), group.getCurrentPosition() >= 3000);
    }

    @Test
    public void errorsAreMappedAndAStallIsReported() throws Exception {
        String broken = "http://127.0.0.1:9/broken.ts";
        // addException makes the shadow throw for this source, and the failure reaches the
        // listener as code 2 with an empty message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("no such stream"));
        group.play("nativeplayer://" + broken);
        assertTrue(events.toString(), waitFor(() -> errors().size() == 1, 5000));
        assertEquals("onError [2, ]", errors().get(0));

        String timeout = "http://127.0.0.1:9/timeout.ts";
        MediaInfo info = new MediaInfo(6000, 100);
        // The shadow raises error 1 with extra -110 at 500 ms into playback, and the listener
        // receives it as code 4.
        info.scheduleErrorAtOffset(500, 1, -110);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(timeout), info);
        group.play("nativeplayer://" + timeout);
        assertTrue(events.toString(), waitFor(() -> errors().size() == 2, 5000));
        assertEquals("onError [4, ]", errors().get(1));

        group.play("nativeplayer://" + VOD);
        assertTrue(waitFor(() -> has("onPositionUpdate"), 10000));
        // The looper clock stands still from here, so the position does too: after 5 s it is a stall.
        long deadline = System.currentTimeMillis() + 9000;
        while (errors().size() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(100);
        // The third error is the stall report, which also uses code 2, with a message that starts
        // "Stream stall timeout".
        assertTrue(errors().get(2), errors().get(2).startsWith("onError [2, Stream stall timeout"));
    }

    @Test
    public void liveStreamMovingAgainAfterAShortStallIsNotStoppedAtItsNextStall() throws Exception {
        String live = "http://127.0.0.1:9/live.ts";
        // Duration 0, as a live stream reports; the event far ahead keeps the shadow from completing at once.
        MediaInfo info = new MediaInfo(0, 100);
        // Info 701 scheduled at 600000 ms.
        info.scheduleInfoAtOffset(600000, 701, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), info);
        group.play("nativeplayer://" + live);
        assertTrue(events.toString(), waitFor(() -> has("onPositionUpdate"), 10000));
        // The looper clock, and so the position, stands still for a tick (two polls 1 s apart), moves for
        // 6 s, then stands still again.
        Thread.sleep(2500);
        // The condition is always false, so the looper runs for 6 s and the position advances that
        // far.
        waitFor(() -> false, 6000);
        Thread.sleep(2500);
        // The first stand-still was only one tick, and the position moved after it, so neither
        // stand-still produced an error.
        assertEquals("[]", errors().toString());
    }

    @Test
    public void releaseStopsPollingAndTakesTheFrameOutAndPlayingAgainPolls() throws Exception {
        List<Object> positions = new CopyOnWriteArrayList<>();
        // A snapshot of the threads taken before construction, so the new poller can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        NativePlayer player = new NativePlayer(7, activity, group.mPlayerGroup);
        // The poller is the first new thread with an executor's default "pool-" name.
        Thread poller = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).findFirst().get();
        // Two frames: the one the group's NativePlayer already added and the one this player just
        // added.
        assertEquals(2, frames(group.mPlayerGroup));
        player.playerListener = (UnifiedPlayer.PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnifiedPlayer.PlayerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPositionUpdate")) positions.add(args[0]);
                    // Boolean listener methods answer false, and every other method returns null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        player.activate();

        // Release must end the poller, which join gives 2 s to finish, and must take this player's
        // frame out of the group.
        player.release();
        poller.join(2000);
        assertFalse(poller.isAlive());
        assertEquals(1, frames(group.mPlayerGroup));

        // Playing after release restarts polling, since positions arrive again, and puts the frame
        // back.
        player.play(VOD);
        assertTrue(waitFor(() -> !positions.isEmpty(), 10000));
        assertEquals(2, frames(group.mPlayerGroup));
        player.deactivate();
    }

    @Test
    public void playerMadeWithoutAGroupPutsItsFrameInTheContentView() {
        new NativePlayer(8, activity);
        // The group's own frame sits inside the group, so the only frame directly in the content
        // view is this player's.
        assertEquals(1, frames(activity.findViewById(android.R.id.content)));
    }

    @Test
    public void externalSrtAssetShowsItsCueInTheSubtitleView() throws Exception {
        try (MediaServer media = new MediaServer()) {
            group.play("nativeplayer://" + VOD);
            assertTrue(waitFor(() -> has("onStateChanged [2]"), 10000));
            // The SRT asset is listed under language id 1000 with the language from the JSON.
            assertTrue(group.setVodAssets("[{\"type\":\"SUBTITLE_SRT\",\"language\":\"it\",\"url\":\""
                    + media.url("subs.srt") + "\"}]"));
            assertEquals("it", group.getSubtitleLanguages().get(1000));

            // Choosing id 1000 loads the cues into NativePlayer's SubtitleView and logs the
            // language change under UniqGroupPlayer.
            group.setSubtitleLanguage(1000);
            SubtitleView view = activity.findViewById(R.id.nativePlayerSubtitleView);
            assertTrue(waitFor(() -> view.getText().toString().equals("Second cue"), 10000));
            assertEquals(1000, group.getCurrentSubtitleLanguage());
            assertTrue(ShadowLog.getLogsForTag("UniqGroupPlayer").stream()
                    .anyMatch(l -> l.msg.equals("onSubLangChanged OTT lang: it")));

            // the next stream lists none of the last one's subtitles
            events.clear();
            group.play("nativeplayer://" + VOD);
            assertTrue(waitFor(() -> has("onStateChanged [2]"), 10000));
            // A new play drops the external subtitles the previous stream had.
            assertEquals("{}", group.getSubtitleLanguages().toString());
        }
    }

    /** NativePlayer frames directly in the view group. */
    private static int frames(ViewGroup parent) {
        // Counts direct children only, so frames nested deeper are not included.
        return (int) IntStream.range(0, parent.getChildCount())
                .filter(i -> parent.getChildAt(i).getId() == R.id.nativePlayerFrameLayout).count();
    }

    private boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private String last() {
        List<String> states = events.stream().filter(e -> e.startsWith("onStateChanged")).collect(Collectors.toList());
        return states.get(states.size() - 1);
    }

    /**
     * The onError strings in arrival order, so index 0 is the first error of a test.
     */
    private List<String> errors() {
        return events.stream().filter(e -> e.startsWith("onError")).collect(Collectors.toList());
    }
}
