// Stand-in for the RTSP video-on-demand server (RFC 2326) that RtspClient talks to: it serves one
// MPEG-TS file on 127.0.0.1, answering OPTIONS, DESCRIBE, SETUP, PLAY (with Range), PAUSE,
// GET_PARAMETER and TEARDOWN, and sends the file from the requested position over plain UDP to the
// client's port, paced by time. The duration comes from the file's PES timestamps.
// Start: java -cp <test classes> com.galrezo.host.RtspServer <file.ts> [port] [lifetimeSeconds]
package com.galrezo.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspServer implements AutoCloseable {
    private static final int TS = 188;

    private final byte[] data;
    private final String name;
    private final ServerSocket server;
    // Packet index and time (ms from the first timestamp) of each PES start.
    private final List<long[]> index = new ArrayList<>();
    private final int durationMs;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
    /** Requests as "METHOD Range" lines (SETUP with the client port), in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public RtspServer(File media, int port, int lifetimeMs) throws IOException {
        data = Files.readAllBytes(media.toPath());
        name = media.getName();
        long first = Long.MAX_VALUE, last = 0;
        List<long[]> pts = new ArrayList<>();
        for (int i = 0; i + TS <= data.length; i += TS) {
            int p = i + 4;
            if ((data[i + 1] & 0x40) == 0) continue;
            if ((data[i + 3] & 0x20) != 0) p += 1 + (data[i + 4] & 0xff);
            if (p + 14 > i + TS || data[p] != 0 || data[p + 1] != 0 || data[p + 2] != 1 || (data[p + 7] & 0x80) == 0) continue;
            long t = ((data[p + 9] & 0x0eL) << 29) | ((data[p + 10] & 0xffL) << 22) | ((data[p + 11] & 0xfeL) << 14)
                    | ((data[p + 12] & 0xffL) << 7) | ((data[p + 13] & 0xfeL) >> 1);
            pts.add(new long[] {i / TS, t});
            first = Math.min(first, t);
            last = Math.max(last, t);
        }
        for (long[] e : pts) index.add(new long[] {e[0], (e[1] - first) / 90});
        durationMs = (int) ((last - first) / 90);
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    connections.add(s);
                    Thread t = new Thread(() -> serve(s), "RtspServerSession");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "RtspServer");
        accept.setDaemon(true);
        accept.start();
        // Stops by itself after its lifetime.
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(lifetimeMs);
            } catch (InterruptedException e) {
                return;
            }
            close();
        });
        timer.setDaemon(true);
        timer.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public int durationMs() {
        return durationMs;
    }

    public String url() {
        return "rtsp://127.0.0.1:" + port() + "/" + name;
    }

    /** Closes the listening socket and every connection, which ends their sessions. */
    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (connections) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /** One session per connection. */
    private void serve(Socket socket) {
        Sender sender = null;
        long packet = 0;
        int clientPort = 0;
        String session = null;
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                String[] req = line.split(" ");
                String cseq = "", transport = "", range = null;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("cseq:")) cseq = line.substring(5).trim();
                    if (lower.startsWith("transport:")) transport = line.substring(10).trim();
                    if (lower.startsWith("range:")) range = line.substring(6).trim();
                }
                String status = "200 OK", headers = "", body = "";
                // Only the file's own path is matched, so a request URI of "*", which RTSP allows
                // for OPTIONS, is answered 404 here like any other path.
                if (!req[1].endsWith("/" + name)) {
                    status = "404 Not Found";
                } else if (req[0].equals("OPTIONS")) {
                    headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, GET_PARAMETER, TEARDOWN\r\n";
                } else if (req[0].equals("DESCRIBE")) {
                    body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + name + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                            + String.format("a=range:npt=0-%d.%03d\r\n", durationMs / 1000, durationMs % 1000)
                            + "m=video 0 MP2T/H2221/UDP 33\r\n";
                    headers = "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
                } else if (req[0].equals("SETUP")) {
                    Matcher m = Pattern.compile("client_port=(\\d+)").matcher(transport);
                    if (m.find()) {
                        clientPort = Integer.parseInt(m.group(1));
                        session = Long.toHexString(System.nanoTime());
                        headers = "Transport: " + transport + ";server_port=" + udp.getLocalPort() + "\r\n";
                    } else {
                        status = "461 Unsupported Transport";
                    }
                } else if (session == null) {
                    status = "454 Session Not Found";
                } else if (req[0].equals("PLAY")) {
                    if (sender != null) packet = sender.halt();
                    if (range != null) packet = packetAt(range);
                    sender = new Sender(udp, clientPort, packet);
                    sender.start();
                    headers = "Range: npt=" + String.format("%.3f", timeAt(packet) / 1000.0) + "-\r\n";
                } else if (req[0].equals("PAUSE") || req[0].equals("TEARDOWN")) {
                    // A Range header on PAUSE is ignored and the sender stops at once, where RTSP
                    // lets PAUSE name a later point to stop at.
                    if (sender != null) packet = sender.halt();
                    sender = null;
                } else if (!req[0].equals("GET_PARAMETER")) {
                    status = "405 Method Not Allowed";
                }
                requests.add(req[0] + (range != null ? " " + range : "") + (req[0].equals("SETUP") ? " client_port=" + clientPort : ""));
                // The 60 s timeout is announced but never enforced. A session lasts until
                // TEARDOWN, the connection closing or close(), not until the client falls silent.
                if (session != null) headers += "Session: " + session + ";timeout=60\r\n";
                out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body)
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (req[0].equals("TEARDOWN")) session = null;
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            if (sender != null) sender.halt();
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The first PES start at or after the npt start of range, e.g. "npt=2.500-". */
    private long packetAt(String range) {
        Matcher m = Pattern.compile("npt=([\\d.]+)").matcher(range);
        long ms = m.find() ? (long) (Double.parseDouble(m.group(1)) * 1000) : 0;
        for (long[] e : index) {
            if (e[1] >= ms) return e[0];
        }
        return data.length / TS;
    }

    private long timeAt(long packet) {
        long t = 0;
        for (long[] e : index) {
            if (e[0] > packet) break;
            t = e[1];
        }
        return t;
    }

    /** Sends seven packets a datagram, at the file's average byte rate. */
    private class Sender extends Thread {
        private final DatagramSocket udp;
        private final int port;
        private volatile long packet;
        private volatile boolean running = true;

        Sender(DatagramSocket udp, int port, long packet) {
            super("RtspServerSender");
            setDaemon(true);
            this.udp = udp;
            this.port = port;
            this.packet = packet;
        }

        long halt() {
            running = false;
            try {
                join(1000);
            } catch (InterruptedException e) {
                // returns the position reached
            }
            return packet;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis(), first = packet;
            double packetsPerMs = (double) (data.length / TS) / Math.max(durationMs, 1);
            try {
                while (running && packet * TS < data.length) {
                    long due = start + (long) ((packet - first) / packetsPerMs);
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(Math.min(wait, 20));
                    if (wait > 20) continue;
                    int len = (int) Math.min(7 * TS, data.length - packet * TS);
                    udp.send(new DatagramPacket(data, (int) (packet * TS), len, InetAddress.getLoopbackAddress(), port));
                    packet += len / TS;
                }
            } catch (IOException | InterruptedException e) {
                // client gone
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int lifetime = args.length > 2 ? Integer.parseInt(args[2]) * 1000 : 600000;
        RtspServer server = new RtspServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8554, lifetime);
        System.out.println("RTSP server at " + server.url() + ", duration " + server.durationMs() + " ms");
        Thread.sleep(lifetime);
    }
}
