/*
 * Fast channel change tests that run GroupPlayer's play and stop against a real stbclient process,
 * started from the app's native library directory, which setUp points at the stubs folder. A
 * TsSender sends a sample stream to a free UDP port, RTP-wrapped or plain. The tests follow each
 * FCC client through the "Set state: " lines it logs, read back through ShadowLog, and through the
 * listener's onStateChanged values. tearDown stops the player, interrupts the FCC client threads
 * and ends any stbclient process still running, so no later test meets a process left over from an
 * earlier one.
 */
package com.galrezo.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.FakeDecoders;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MainLooper;
import com.galrezo.testsupport.TsSender;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

/**
 * Fast channel change through GroupPlayer as the host calls it, against the stbclient stand-in
 * (stubs/stbclient/libstbclient.so) found as the app's native library.
 */
@RunWith(RobolectricTestRunner.class)
public class FccClientTest {
    /**
     * The onStateChanged value the tests wait for before checking the FCC states.
     */
    private static final int PLAYING = 2;
    private static final Path STBCLIENT = Paths.get("stubs/stbclient/libstbclient.so").toAbsolutePath();
    private static final String EXO_TAG = "UniqTV-FccClientExo";
    /**
     * The order joined() looks for, as a subsequence, among the states logged after the last
     * CONNECTING.
     */
    private static final List<String> JOINED = List.of("CONNECTED", "INIT", "INITIALIZED", "JOIN", "PLAYING");

    /**
     * The listener writes to this list and the waitFor conditions read it, and a copy-on-write
     * list lets those reads iterate without locking.
     */
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private GroupPlayer groupPlayer;
    private TsSender sender;

    /** Loads python once, so the first stbclient start in this run is as quick as the others. */
    @BeforeClass
    public static void warmUp() throws Exception {
        // Waits at most 5 s and leaves the process running if it takes longer.
        new ProcessBuilder(STBCLIENT.toString()).start().waitFor(5, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = STBCLIENT.getParent().toString();
        // Sends the FCC server setting to loopback, where stbclient and the sender run.
        ShadowSystemProperties.override("persist.uniqtv.fcc_server", "127.0.0.1");
        FakeDecoders.register();
        groupPlayer = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            if (name.equals("onStateChanged")) states.add(args[0]);
        });
    }

    @After
    public void tearDown() throws Exception {
        if (sender != null) sender.close();
        groupPlayer.stop();
        // The condition is always false, so this just runs the looper for the full 300 ms and lets
        // the posted stop work finish.
        waitFor(() -> false, 300);
        // FccMinimalClient never deactivates and its thread starts stbclient again 300 ms after it
        // exits; an interrupt ends the FCC clients' threads once their process is gone.
        List<Thread> threads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == FccClient.class
                        || t.getClass().getEnclosingClass() == FccMinimalClient.class)
                .collect(Collectors.toList());
        // Interrupting alone is not enough while a thread waits on a live process, so each round
        // ends all stbclient processes and then gives every thread 200 ms, for at most 10 rounds.
        threads.forEach(Thread::interrupt);
        for (int i = 0; i < 10 && threads.stream().anyMatch(Thread::isAlive); i++) {
            // An empty string matches every stbclient command line.
            killStbclient("");
            for (Thread thread : threads) thread.join(200);
        }
        waitFor(() -> false, 100);
    }

    @Test
    public void exoRtpUrlJoinsThroughStbclientPlaysForwardedStreamAndStops() throws Exception {
        int port = startSender(true);
        groupPlayer.play("rtp://127.0.0.1:" + port);
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        assertTrue(fccStates(EXO_TAG).toString(), waitFor(() -> joined(EXO_TAG), 5000));
        // The player opens the local address stbclient was told to forward to, in ExoPlayer2's
        // own range, apart from NativePlayer's 3010 up.
        assertTrue(logged(EXO_TAG, "stbclient: request INIT udp://127.0.0.1:4012"));
        assertTrue(logged("[UniqTV-exoPlayer2]", "FCC modified data source: udp://127.0.0.1:4012"));

        groupPlayer.stop();
        // Stopping must make the client send STOP to stbclient within 5 s.
        assertTrue(waitFor(() -> logged(EXO_TAG, "stbclient: request STOP"), 5000));
    }

    @Test
    public void nativePlayerRtpUrlPlaysTheLocalAddressStbclientForwardsTo() throws Exception {
        // The MediaInfo is registered under the forwarded local address, since that is the data
        // source the shadow MediaPlayer receives, with a 6000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("udp://127.0.0.1:3012"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        groupPlayer.play("nativeplayer://rtp://127.0.0.1:" + startSender(true));
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 10000));
        assertTrue(fccStates("UniqTV-FccClient").toString(), waitFor(() -> joined("UniqTV-FccClient"), 5000));
        assertTrue(logged("UniqTV-FccClient", "stbclient: request INIT udp://127.0.0.1:3012"));
        assertTrue(logged("[UniqTV-nativePlayer]", "FCC modified data source: udp://127.0.0.1:3012"));
    }

    @Test
    public void minimalClientUrlPlaysTheUdpStreamOverHttp() throws Exception {
        // ExoPlayer2 asks its own client port, 2308, where FccMinimalClient's stbclient listens.
        groupPlayer.play("http://127.0.0.1:2208/udp/127.0.0.1:" + startSender(false));
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        // Its local ports for ExoPlayer2 are in ExoPlayer2's range too.
        assertEquals("udp://127.0.0.1:4012", new FccMinimalClient(RuntimeEnvironment.getApplication(), "ExoPlayer2").getLocalAddr());
    }

    @Test
    public void droppedConnectionReturnsToNotConnectedAndNextPlayJoinsAgain() throws Exception {
        String url = "rtp://127.0.0.1:" + startSender(true);
        groupPlayer.play(url);
        assertTrue(waitFor(() -> fccStates(EXO_TAG).contains("PLAYING"), 10000));
        ShadowLog.clear();
        // Only the process whose command line holds " 2508 ", the port in the log line awaited
        // next, is ended, so other clients keep theirs.
        killStbclient(" 2508 ");
        // While active, FccClient reconnects at once, which fails, then starts stbclient again; it
        // connects only on the next play.
        assertTrue(waitFor(() -> logged(EXO_TAG, "stbclient: listening on 127.0.0.1:2508"), 5000));
        List<String> dropped = fccStates(EXO_TAG);
        // The last state logged after the drop must be NOTCONNECTED, since no play has followed
        // yet.
        assertEquals("NOTCONNECTED", dropped.get(dropped.size() - 1));

        groupPlayer.play(url);
        assertTrue(fccStates(EXO_TAG).toString(), waitFor(() -> joined(EXO_TAG), 5000));
    }

    private static List<String> fccStates(String tag) {
        // Keeps only the state lines and strips the "Set state: " prefix, leaving names such as
        // "PLAYING".
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.msg.startsWith("Set state: "))
                .map(log -> log.msg.substring("Set state: ".length()))
                .collect(Collectors.toList());
    }

    /** The states since the last connect. */
    private static List<String> lastConnect(String tag) {
        List<String> all = fccStates(tag);
        // With no CONNECTING logged, lastIndexOf gives -1, and the sublist starts at 0, so the
        // whole list is used.
        return all.subList(all.lastIndexOf("CONNECTING") + 1, all.size());
    }

    /**
     * Since its last connect the client went CONNECTED, INIT, INITIALIZED, JOIN, PLAYING in that
     * order and is PLAYING. FccClient connects twice on a first play (flush's connect and init's
     * delayed one), so a stale OK may repeat CONNECTED, or a second connect may follow PLAYING
     * and lead through the same states again.
     */
    private static boolean joined(String tag) {
        List<String> since = lastConnect(tag);
        int next = 0;
        // next advances only on the state it expects, so extra states are skipped. For example,
        // CONNECTED, CONNECTED, INIT, INITIALIZED, JOIN, PLAYING reaches 5.
        for (String state : since) if (next < JOINED.size() && state.equals(JOINED.get(next))) next++;
        // The && stops early, so since.get runs only once five states have matched and the list
        // cannot be empty.
        return next == JOINED.size() && since.get(since.size() - 1).equals("PLAYING");
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    /** Ends the stbclient processes this run started whose command line holds the given text. */
    private static void killStbclient(String args) throws Exception {
        for (ProcessHandle process : ProcessHandle.current().descendants().collect(Collectors.toList())) {
            // A process whose command line cannot be read gets an empty string and is never
            // matched.
            String cmd = process.info().commandLine().orElse("");
            if (cmd.contains("libstbclient.so") && cmd.contains(args)) {
                process.destroy();
                // Waits up to 2 s for each process to exit and throws if it has not.
                process.onExit().get(2, TimeUnit.SECONDS);
            }
        }
    }

    /** Starts sending sample.ts, RTP-wrapped or not, a datagram every 15 ms, to a free port, which it returns. */
    private int startSender(boolean rtp) throws Exception {
        int port = TsSender.freePort();
        sender = new TsSender(port, rtp, 15);
        return port;
    }

    /** Runs the main looper at half real speed, so stbclient, a python script here, listens when FccClient connects 200 ms after starting it. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return MainLooper.waitFor(condition, timeoutMs, 50, 100);
    }
}
