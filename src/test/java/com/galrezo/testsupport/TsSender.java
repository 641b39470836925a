/*
 * Streams sample.ts to a loopback UDP port on a background thread, 7 × 188 = 1316 bytes of TS per
 * datagram, optionally behind a 12-byte RTP header, with a sleep of gapMs after each datagram. The
 * file starts again from the beginning until close clears the flag or 30 s pass. freePort gives
 * the caller a port number to bind a receiver on before it points a sender at it.
 */
package com.galrezo.testsupport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

/** Sends sample.ts over and over to a port on 127.0.0.1, 7 TS packets per datagram, RTP-wrapped or not, until closed (30 s at most). */
public class TsSender implements AutoCloseable {
    private final Thread thread;
    private volatile boolean sending = true;

    public TsSender(int port, boolean rtp, long gapMs) throws IOException {
        byte[] ts = Files.readAllBytes(MediaServer.MEDIA.resolve("sample.ts"));
        // 12 bytes is the minimal RTP header, with no CSRC list and no extension.
        int header = rtp ? 12 : 0;
        thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            int seq = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                while (sending && System.currentTimeMillis() < end) {
                    for (int off = 0; sending && off < ts.length; off += 7 * 188) {
                        // The last datagram of each pass can be shorter; for example, a
                        // 1000-packet file gives 142 full datagrams (994 packets), then one of 6
                        // packets.
                        int n = Math.min(7 * 188, ts.length - off);
                        byte[] packet = new byte[header + n];
                        if (rtp) {
                            // 0x80 sets RTP version 2 with no padding, extension or CSRCs; payload
                            // type 33 is MP2T. The 16-bit sequence number is written big-endian,
                            // and byte truncation makes it wrap after 65535. The timestamp and
                            // SSRC bytes stay zero.
                            packet[0] = (byte) 0x80;
                            packet[1] = 33;
                            packet[2] = (byte) (seq >> 8);
                            packet[3] = (byte) seq++;
                        }
                        System.arraycopy(ts, off, packet, header, n);
                        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
                        // Pacing is one datagram per gapMs, roughly 1316 bytes per gap, whatever
                        // the media's bitrate.
                        Thread.sleep(gapMs);
                    }
                }
            } catch (Exception e) {
                // the test fails on its own deadline
            }
        });
        thread.start();
    }

    /** A UDP port that is free on 127.0.0.1 just now. */
    public static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // The thread notices the cleared flag after its current sleep; join waits at most 2 s, so
        // close can return while the thread is still running.
        sending = false;
        thread.join(2000);
    }
}
