package com.galrezo.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.MediaServer;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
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
 * J7 fast channel change through GroupPlayer as the host calls it, against the stbclient stand-in
 * (stubs/stbclient/libstbclient.so) found as the app's native library.
 */
@RunWith(RobolectricTestRunner.class)
public class FccClientTest {
    private static final int PLAYING = 2;
    private static final String EXO_TAG = "UniqTV-FccClientExo";
    private static final List<String> JOINED = List.of("CONNECTED", "INIT", "INITIALIZED", "JOIN", "PLAYING");

    private final List<Object> states = new CopyOnWriteArrayList<>();
    private GroupPlayer groupPlayer;
    private volatile boolean sending;
    private Thread sender;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                Paths.get("stubs/stbclient").toAbsolutePath().toString();
        ShadowSystemProperties.override("persist.uniqtv.fcc_server", "127.0.0.1");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        groupPlayer = new GroupPlayer(100, activity, false);
        groupPlayer.playerGroupListener = (GroupPlayer.GroupPlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {GroupPlayer.GroupPlayerListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onStateChanged")) states.add(args[0]);
                    return null;
                });
        groupPlayer.initPlayers("");
    }

    @After
    public void tearDown() throws Exception {
        sending = false;
        if (sender != null) sender.join(2000);
        groupPlayer.stop();
        waitFor(() -> false, 300);
        killStbclient("");
    }

    @Test
    public void exoRtpUrlJoinsThroughStbclientPlaysForwardedStreamAndStops() throws Exception {
        int port = startSender(true);
        groupPlayer.play("rtp://127.0.0.1:" + port);
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        assertEquals(JOINED, lastConnect(EXO_TAG));
        assertTrue(logged("UniqTV-ExoPlayer2", "finalPlay: udp://127.0.0.1:4012"));

        groupPlayer.stop();
        assertTrue(waitFor(() -> logged(EXO_TAG, "stbclient: request STOP"), 5000));
    }

    @Test
    public void nativePlayerRtpUrlGetsTheRtpPayloadOnItsLocalPort() throws Exception {
        String local = "udp://127.0.0.1:3012";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(6000, 0));
        try (DatagramSocket player = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3012))) {
            player.setSoTimeout(200);
            int port = startSender(true);
            groupPlayer.play("nativeplayer://rtp://127.0.0.1:" + port);
            assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 10000));
            assertTrue(waitFor(() -> fccStates("UniqTV-FccClient").contains("PLAYING"), 5000));
            assertEquals(JOINED, lastConnect("UniqTV-FccClient"));
            // The stream arrives without its RTP header: each datagram starts with a TS sync byte.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            assertTrue(waitFor(() -> receive(player, packet), 5000));
            assertEquals(7 * 188, packet.getLength());
            assertEquals(0x47, packet.getData()[0]);
        }
    }

    @Test
    public void minimalClientUrlPlaysTheUdpStreamOverHttp() throws Exception {
        int port = startSender(false);
        groupPlayer.play("http://127.0.0.1:2208/udp/127.0.0.1:" + port);
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
        assertTrue(logged("UniqTV-FccClientExo", "stbclient: http stream 127.0.0.1:" + port));
    }

    @Test
    public void droppedConnectionReturnsToNotConnected() throws Exception {
        int port = startSender(true);
        groupPlayer.play("rtp://127.0.0.1:" + port);
        assertTrue(waitFor(() -> fccStates(EXO_TAG).contains("PLAYING"), 10000));
        ShadowLog.clear();
        killStbclient(" 2508 ");
        assertTrue(waitFor(() -> logged(EXO_TAG, "onDisconnected"), 5000));
        assertEquals("NOTCONNECTED", fccStates(EXO_TAG).get(0));
    }

    private static List<String> fccStates(String tag) {
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.msg.startsWith("Set state: "))
                .map(log -> log.msg.substring("Set state: ".length()))
                .collect(Collectors.toList());
    }

    /** The states since the last connect. */
    private static List<String> lastConnect(String tag) {
        List<String> all = fccStates(tag);
        return all.subList(all.lastIndexOf("CONNECTING") + 1, all.size());
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    private static boolean receive(DatagramSocket socket, DatagramPacket packet) {
        try {
            socket.receive(packet);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Ends the stbclient processes this run started whose command line holds the given text. */
    private static void killStbclient(String args) throws Exception {
        for (ProcessHandle process : ProcessHandle.current().descendants().collect(Collectors.toList())) {
            String cmd = process.info().commandLine().orElse("");
            if (cmd.contains("libstbclient.so") && cmd.contains(args)) {
                process.destroy();
                process.onExit().get(2, TimeUnit.SECONDS);
            }
        }
    }

    /** Sends sample.ts over and over to a free port, 7 TS packets per datagram, RTP-wrapped or not, for 30 s at most. */
    private int startSender(boolean rtp) throws Exception {
        byte[] ts = Files.readAllBytes(MediaServer.MEDIA.resolve("sample.ts"));
        int port;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        int header = rtp ? 12 : 0;
        sending = true;
        sender = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            int seq = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                while (sending && System.currentTimeMillis() < end) {
                    for (int off = 0; sending && off + 7 * 188 <= ts.length; off += 7 * 188) {
                        byte[] packet = new byte[header + 7 * 188];
                        if (rtp) {
                            packet[0] = (byte) 0x80;
                            packet[1] = 33;
                            packet[2] = (byte) (seq >> 8);
                            packet[3] = (byte) seq++;
                        }
                        System.arraycopy(ts, off, packet, header, 7 * 188);
                        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
                        Thread.sleep(15);
                    }
                }
            } catch (Exception e) {
                // the test fails on its own deadline
            }
        });
        sender.start();
        return port;
    }

    /** Runs the main looper at about real speed, so stbclient has started when FccClient connects 200 ms later. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
