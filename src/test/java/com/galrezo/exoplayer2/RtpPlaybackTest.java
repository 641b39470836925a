/*
 * Plays RTP streams and a redirected HTTP stream through GroupPlayer and checks that each reaches
 * the PLAYING state, then tests RtpMulticastDataSource directly on packets built by hand. TsSender
 * sends transport stream packets to a free local port, and the listener records only
 * onStateChanged values into states, which the tests poll. The session test puts a redirecting
 * HTTP server in front of MediaServer and counts its requests, to tell that the session resolved
 * the address and the player used the answer.
 */
package com.galrezo.exoplayer2;

import static com.galrezo.testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.FakeDecoders;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MediaServer;
import com.galrezo.testsupport.TsSender;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Native RTP, Valeria RTP and the Broadpeak session, through GroupPlayer as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class RtpPlaybackTest {
    private static final int PLAYING = 2;

    private final List<Object> states = new CopyOnWriteArrayList<>();
    private GroupPlayer groupPlayer;
    private TsSender sender;

    @Before
    public void setUp() {
        // Logs go to stdout so the player's decisions can be read when a wait times out.
        ShadowLog.stream = System.out;
        // Without decoders no track is enabled and a live stream ends at once.
        FakeDecoders.register();
        groupPlayer = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            if (name.equals("onStateChanged")) states.add(args[0]);
        });
    }

    @After
    public void tearDown() throws Exception {
        // sender stays null in the test that builds its own socket; when present, it is closed
        // before the player stops.
        if (sender != null) sender.close();
        groupPlayer.stop();
        waitFor(() -> false, 200);
    }

    @Test
    public void nativeRtpUrlPlaysRtpPayload() throws Exception {
        int port = TsSender.freePort();
        sender = new TsSender(port, true, 20);
        // The nativertp query asks for native RTP handling, as opposed to the retHost form in the
        // next test.
        groupPlayer.play("rtp://127.0.0.1:" + port + "?nativertp");
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
    }

    @Test
    public void valeriaRtpUrlPlays() throws Exception {
        int port = TsSender.freePort();
        sender = new TsSender(port, true, 20);
        // The retHost query takes the other RTP path; nothing has to listen on that second free
        // port for playback to reach PLAYING.
        groupPlayer.play("rtp://127.0.0.1:" + port + "?retHost=127.0.0.1:" + TsSender.freePort());
        assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
    }

    @Test
    public void broadpeakSessionUrlIsPlayedAndStoppedOnStop() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        try (MediaServer media = new MediaServer()) {
            // Port 0 lets the system pick a free port, which is read back through getAddress when
            // the URL is built.
            HttpServer redirector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            redirector.createContext("/", exchange -> {
                requests.incrementAndGet();
                exchange.getResponseHeaders().add("Location", media.url("sample.ts"));
                // A 302 with length -1 sends no body; only the Location header, which points at
                // the real file, matters.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            redirector.start();
            try {
                groupPlayer.setBroadpeakSessionEnabled(true);
                groupPlayer.play("http://127.0.0.1:" + redirector.getAddress().getPort() + "/live.ts");
                assertTrue("Playing not reached: " + states, waitFor(() -> states.contains(PLAYING), 20000));
                // Only the session asked the redirecting server; the player opened the URL it handed back.
                assertEquals(1, requests.get());

                groupPlayer.stop();
                // Stopping the player must also end the streaming session, which logs under the
                // StreamingSession tag.
                assertTrue(ShadowLog.getLogsForTag("StreamingSession").stream()
                        .anyMatch(log -> log.msg.startsWith("stopStreamingSession")));
            } finally {
                redirector.stop(0);
            }
        }
    }

    @Test
    public void rtpHeadersAreRemovedAndNonRtpPacketsDropped() throws Exception {
        int port = TsSender.freePort();
        // The source is opened before any packet is sent so its socket is bound when they arrive;
        // UDP sent to an unbound port is lost.
        RtpMulticastDataSource source = new RtpMulticastDataSource();
        source.open(new DataSpec(Uri.parse("rtp://127.0.0.1:" + port + "?nativertp")));
        try (DatagramSocket socket = new DatagramSocket()) {
            // Not RTP (version 0): dropped.
            send(socket, port, new byte[] {0x47, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'x', 'y'});
            // Padding, extension and one CSRC: 12 + 4 CSRC + 4 extension header + 4 extension word, 'a' 'b', 2 padding.
            send(socket, port, new byte[] {(byte) 0xB1, 33, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 9, 9,
                    0, 0, 0, 1, 7, 7, 7, 7, 'a', 'b', 0, 2});
            // Plain 12-byte header.
            send(socket, port, new byte[] {(byte) 0x80, 33, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 'c', 'd', 'e'});
        }
        // The buffer has room for ten bytes, more than the payload; a read may return one packet's
        // payload at a time, so the second read continues at offset first.
        byte[] read = new byte[10];
        int first = source.read(read, 0, 10);
        int second = source.read(read, first, 10 - first);
        source.close();
        // Together the two reads must give exactly the payloads of the two RTP packets, in the
        // order they were sent.
        assertEquals(5, first + second);
        assertArrayEquals(new byte[] {'a', 'b', 'c', 'd', 'e'}, Arrays.copyOf(read, 5));
    }

    private static void send(DatagramSocket socket, int port, byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }
}
