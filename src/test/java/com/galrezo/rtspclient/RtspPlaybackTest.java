/*
 * Plays RTSP video on demand through GroupPlayer and checks both what the player reports and what
 * the server was asked. setUp registers fake decoders, starts an RTSP server on sample.ts, and
 * builds a group player whose listener calls are sorted into the states, durations and errors
 * lists. Each test calls play, then polls with waitFor, which advances Robolectric's main looper
 * while real time passes, and then checks the listener lists, the player's position and the
 * request log the server keeps. tearDown stops the player, lets the looper run for a while, and
 * only then closes the server.
 */
package com.galrezo.rtspclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.host.RtspServer;
import com.galrezo.testsupport.FakeDecoders;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MainLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** RTSP VOD through GroupPlayer as the host calls it, against the stand-in RTSP server. */
@RunWith(RobolectricTestRunner.class)
public class RtspPlaybackTest {
    /**
     * State code compared with the boxed first argument of onStateChanged; contains boxes it to an
     * Integer, so it matches only an Integer argument of the same value.
     */
    private static final int PLAYING = 2;

    /**
     * The listener appends to these lists and the test's polling reads them, possibly on different
     * threads, so copy-on-write lists let contains and get run without a lock.
     */
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private final List<Object> durations = new CopyOnWriteArrayList<>();
    /**
     * Each entry joins the first two onError arguments with a space, for example "2 RTSP server
     * closed connection".
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private GroupPlayer groupPlayer;
    private RtspServer server;

    @Before
    public void setUp() throws Exception {
        FakeDecoders.register();
        // Port 0 lets the system pick a free port, which url() then reports; 60000 is the server's
        // lifetime in ms, after which it closes itself even if tearDown never runs.
        server = new RtspServer(new File("src/test/resources/media/sample.ts"), 0, 60000);
        groupPlayer = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            if (name.equals("onStateChanged")) states.add(args[0]);
            if (name.equals("onDurationUpdate")) durations.add(args[0]);
            if (name.equals("onError")) errors.add(args[0] + " " + args[1]);
        });
    }

    @After
    public void tearDown() throws Exception {
        groupPlayer.stop();
        // A condition that never holds makes waitFor drive the main looper for the full 300 ms,
        // giving the stop time to go through before the server's sockets close.
        waitFor(() -> false, 300);
        server.close();
    }

    @Test
    public void exoPlayerPlaysRtspWithServerDurationAndPosition() throws Exception {
        groupPlayer.play(server.url());
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        // The reported duration must equal the one the server computes and sends back, not one the
        // player estimates.
        assertTrue(durations.contains(server.durationMs()));
        // Position and wall clock are sampled together so that the time waitFor spends idling
        // counts on both sides; for example, an elapsed time of 1060 ms and an advance of 980 ms
        // differ by 80 and pass.
        long start = System.currentTimeMillis();
        int before = groupPlayer.getCurrentPosition();
        waitFor(() -> false, 1000);
        int advanced = groupPlayer.getCurrentPosition() - before;
        long elapsed = System.currentTimeMillis() - start;
        assertTrue("position moved " + advanced + " in " + elapsed, Math.abs(advanced - elapsed) < 200);
        // Index 2 means exactly two requests come before the first PLAY, and that PLAY starts at 0
        // with an open end.
        assertTrue(server.requests.toString(), server.requests.get(2).equals("PLAY npt=0.000-"));
    }

    @Test
    public void pauseResumeAndSeekGoToServer() throws Exception {
        groupPlayer.play(server.url());
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        groupPlayer.pause();
        assertTrue(waitFor(() -> server.requests.contains("PAUSE"), 3000));
        int paused = groupPlayer.getCurrentPosition();
        // With the player paused, half a second of looper time must leave the position exactly
        // where it was.
        waitFor(() -> false, 500);
        assertEquals(paused, groupPlayer.getCurrentPosition());

        groupPlayer.play();
        // The resume PLAY must carry the paused position as seconds and milliseconds; for example,
        // paused = 2345 gives "PLAY npt=2.345-".
        String resume = String.format("PLAY npt=%d.%03d-", paused / 1000, paused % 1000);
        assertTrue(resume + " not in " + server.requests, waitFor(() -> server.requests.contains(resume), 3000));

        groupPlayer.seekTo(3000);
        assertTrue(waitFor(() -> server.requests.contains("PLAY npt=3.000-"), 5000));
        assertTrue(waitFor(() -> groupPlayer.getCurrentPosition() >= 3000, 5000));
        // Checked right after the position first reaches 3000, so a seek that lands far past its
        // target fails here.
        assertTrue(groupPlayer.getCurrentPosition() < 4500);
    }

    @Test
    public void nativePlayerOpensTheUdpAddressSeeksOnTheServerAndReportsItsClose() throws Exception {
        List<DataSource> sources = new CopyOnWriteArrayList<>();
        // Records every data source Robolectric's MediaPlayer is given, so the test can check
        // which address the native player opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A UDP stream prepares once the server's data arrives, after PLAY.
            return new ShadowMediaPlayer.MediaInfo(6000, 1000);
        });
        groupPlayer.play("nativeplayer://" + server.url());
        assertTrue("no PLAY: " + server.requests, waitFor(() -> server.requests.contains("PLAY npt=0.000-"), 10000));
        // Request 1 is logged as "SETUP client_port=N"; removing everything up to client_port=
        // leaves N.
        String port = server.requests.get(1).replaceAll(".*client_port=", "");
        assertTrue(sources.contains(DataSource.toDataSource("udp://127.0.0.1:" + port)));
        assertTrue(waitFor(() -> groupPlayer.getCurrentPosition() > 500, 3000));
        assertTrue("durations " + durations, waitFor(() -> durations.contains(server.durationMs()), 3000));

        groupPlayer.seekTo(3000);
        assertTrue(server.requests.toString(), waitFor(() -> server.requests.contains("PLAY npt=3.000-"), 5000));
        // Both parts must hold at the same moment, so a seek that leaves the player in any state
        // other than PLAYING fails even when the position is right.
        assertTrue(waitFor(() -> states.get(states.size() - 1).equals(PLAYING) && groupPlayer.getCurrentPosition() >= 3000, 3000));
        server.close();
        // Closing the server mid-stream must reach the listener as onError with code 2 and this
        // message.
        assertTrue("errors: " + errors, waitFor(() -> errors.contains("2 RTSP server closed connection"), 5000));
    }

    @Test
    public void serverStopReportsError2() throws Exception {
        groupPlayer.play(server.url());
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        server.close();
        assertTrue("errors: " + errors, waitFor(() -> errors.contains("2 RTSP server closed connection"), 5000));
    }

    /**
     * Uses shorter looper steps than MainLooper's default (50 ms instead of 100) with the same 20
     * ms sleep, so conditions are checked more often and the looper clock stays closer to real
     * time.
     */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return MainLooper.waitFor(condition, timeoutMs, 50, 20);
    }
}
