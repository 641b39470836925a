/*
 * Runs each play call as a chain of tasks on a single worker thread. setUrl must come first,
 * because it fixes the RTSP URL and the local port; play then connects and sends DESCRIBE, SETUP
 * and PLAY, and pause, resume, seekTo and deactivate queue their requests behind it. Each request
 * waits on a reply queue for its connection, filled by the reader thread and matched by CSeq. The
 * playback position is never read from the server: it is the last start position plus the
 * wall-clock time since then. A self-rescheduling GET_PARAMETER keeps the session alive at half
 * the server timeout.
 */
package com.galrezo.rtspclient;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP 1.0 (RFC 2326) client for video on demand. The server streams MPEG-TS over plain UDP to a
 * local port; setUrl returns that UDP address for the player to open. All socket work runs on one
 * worker thread, so requests go out in the order they were made; a reader thread takes the
 * replies and notices when the server closes the connection.
 */
public class RtspClient {

    /**
     * Called on the main thread, and only while the client is active.
     */
    public interface RtspListener {
        void onErrorReceived(String message);
    }

    private static final int TIMEOUT_MS = 5000;

    private String TAG = "UniqTV-RtspClient";
    private RtspListener mListener;
    /**
     * Bound to the main looper, so error callbacks run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // One thread at most, which ends when idle, so clients dropped by their player leave none.
    private ScheduledThreadPoolExecutor mWorker = new ScheduledThreadPoolExecutor(0, r -> {
        Thread thread = new Thread(r, "RtspClient");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set by setUrl and cleared by deactivate; while it is false, setup failures and server closes
     * are not reported.
     */
    private volatile boolean mActive = false;
    private String mRtspUrl = "";
    /**
     * SETUP names this port and the one after it as the client port pair.
     */
    private int mLocalPort;

    // Touched on the worker thread only.
    private volatile Socket mSocket;
    private OutputStream mOut;
    /**
     * A new queue for each connection, so a reader left over from an older socket fills only its
     * own queue.
     */
    private LinkedBlockingQueue<Map<String, String>> mReplies;
    private int mCSeq = 0;
    /**
     * The session id without its ;timeout part. Once set it goes into every request; null makes
     * pause, resume, seekTo and keep-alive skip sending.
     */
    private String mSession = null;
    /**
     * The URL that SETUP and all later requests address, taken from the SDP.
     */
    private String mControlUrl;

    /**
     * Duration in ms from the SDP range; 0 when the range is open or missing.
     */
    private volatile int mDuration = 0;
    private volatile int mStartPosition = 0;
    private volatile long mStartTime = 0;
    private volatile boolean mPaused = false;
    private volatile int mPausePosition = 0;
    /**
     * -1 means unset; setPauseOffset sets it and only the next pause uses it.
     */
    private volatile int mPauseOffset = -1;

    public RtspClient(Context context, String playerName, RtspListener listener) {
        mListener = listener;
        TAG = "UniqTV-RtspClient-" + playerName;
        // The default 10 ms would wake the thread a hundred times a second while a keep-alive waits.
        mWorker.setKeepAliveTime(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Makes the client active for rtspUrl and returns the local UDP address the server will be
     * asked to stream to. A dclr: or vstb: marker moves from the RTSP URL to the returned one.
     */
    public String setUrl(String rtspUrl) {
        Log.d(TAG, "setUrl " + rtspUrl);
        mActive = true;
        String prefix = "";
        String url = rtspUrl;
        if (url.contains("vstb:")) {
            prefix = "vstb:" + prefix;
            url = url.replace("vstb://", "").replace("vstb:", "");
        }
        if (url.contains("dclr:")) {
            prefix = "dclr:" + prefix;
            url = url.replace("dclr://", "").replace("dclr:", "");
        }
        mRtspUrl = url.substring(url.indexOf("rtsp://"));
        // The port is known to be free only while it is probed; the probing socket closes before
        // the server streams to it.
        mLocalPort = findFreePort();
        mDuration = 0;
        mStartPosition = 0;
        mStartTime = System.currentTimeMillis();
        mPaused = false;
        mPauseOffset = -1;
        // A server on this machine streams to the loopback address, any other to this host.
        String host = Uri.parse(mRtspUrl).getHost();
        String ip = ("localhost".equals(host) || (host != null && host.startsWith("127."))) ? "127.0.0.1" : "0.0.0.0";
        return prefix + "udp://" + ip + ":" + mLocalPort;
    }

    /** Opens the session at positionMs (a negative value starts at 0): DESCRIBE, SETUP, PLAY. */
    public void play(int positionMs) {
        // A negative position is clamped to 0 before it goes into the Range header.
        final int pos = Math.max(positionMs, 0);
        Log.d(TAG, "play " + mRtspUrl + " from " + pos);
        // The position clock starts when play is called, not when the server answers PLAY.
        mStartPosition = pos;
        mStartTime = System.currentTimeMillis();
        mPaused = false;
        // Copied now, so a later setUrl cannot change the target of this queued task.
        final String url = mRtspUrl;
        final int port = mLocalPort;
        mWorker.execute(new Runnable() {
            public void run() {
                try {
                    // Any earlier session is torn down on the same worker before the new
                    // connection opens.
                    closeSession(true);
                    connect(url);
                    Map<String, String> reply = request("DESCRIBE", url, "Accept: application/sdp\r\n");
                    parseDescription(url, reply);
                    reply = request("SETUP", mControlUrl, "Transport: MP2T/H2221/UDP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n");
                    // A reply without a Session header throws here and is handled below as a setup
                    // failure.
                    mSession = reply.get("session").split(";")[0].trim();
                    Matcher m = Pattern.compile("timeout=(\\d+)").matcher(reply.get("session"));
                    // Without a timeout parameter, 60 s is assumed; keep-alives go at half of it,
                    // so every 30000 ms.
                    int timeout = m.find() ? Integer.parseInt(m.group(1)) : 60;
                    sendPlay(pos);
                    // The keep-alive is tied to this socket, so its chain ends once the connection
                    // is replaced or closed.
                    scheduleKeepAlive(mSocket, timeout * 1000L / 2);
                } catch (Exception e) {
                    Log.d(TAG, "RTSP session setup failed: " + e.getMessage());
                    // A half-built session gets no TEARDOWN; the error is reported only if the
                    // client is still active.
                    closeSession(false);
                    if (mActive) reportError("RTSP session setup failed: " + e.getMessage());
                }
            }
        });
    }

    public void pause() {
        Log.d(TAG, "pause");
        if (mPaused) return;
        // A pending pause offset wins over the computed position and is used once.
        mPausePosition = mPauseOffset >= 0 ? mPauseOffset : getCurrentPosition();
        mPauseOffset = -1;
        mPaused = true;
        mWorker.execute(new Runnable() {
            public void run() {
                try {
                    // Worker order puts this after any queued setup; it is skipped when no session
                    // exists.
                    if (mSession != null) request("PAUSE", mControlUrl, "");
                } catch (Exception e) {
                    Log.d(TAG, "PAUSE failed: " + e.getMessage());
                }
            }
        });
    }

    /** Plays on from where pause left the session; does nothing when not paused. */
    public void resume() {
        Log.d(TAG, "resume paused " + mPaused);
        if (!mPaused) return;
        final int pos = mPausePosition;
        mStartPosition = pos;
        mStartTime = System.currentTimeMillis();
        mPaused = false;
        mWorker.execute(new Runnable() {
            public void run() {
                try {
                    if (mSession != null) sendPlay(pos);
                } catch (Exception e) {
                    Log.d(TAG, "PLAY failed: " + e.getMessage());
                }
            }
        });
    }

    /** The position the next pause reports and resumes from. */
    public void setPauseOffset(int ms) {
        Log.d(TAG, "setPauseOffset " + ms);
        mPauseOffset = ms;
    }

    /** Asks the server to play from ms; returns 1 when it accepted, 0 otherwise. */
    public int seekTo(final int ms) {
        Log.d(TAG, "seekTo " + ms);
        if (!mActive) return 0;
        try {
            // Runs on the worker after any queued tasks and waits up to 5 s. A timeout, a failed
            // PLAY or a missing session all give 0.
            boolean accepted = mWorker.submit(() -> {
                if (mSession == null) return false;
                sendPlay(ms);
                return true;
            }).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!accepted) return 0;
            // The position clock moves only when the server accepted the seek.
            mStartPosition = ms;
            mStartTime = System.currentTimeMillis();
            mPaused = false;
            return 1;
        } catch (Exception e) {
            Log.d(TAG, "seekTo failed: " + e.getMessage());
            return 0;
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        if (mPaused) return mPausePosition;
        // play(30000) followed 5 s later by this call returns 35000.
        return mStartPosition + (int) (System.currentTimeMillis() - mStartTime);
    }

    /** Ends the session with TEARDOWN. */
    public void deactivate() {
        Log.d(TAG, "deactivate");
        mActive = false;
        mWorker.execute(new Runnable() {
            public void run() {
                closeSession(true);
            }
        });
    }

    private void sendPlay(int pos) throws IOException {
        // Range is open-ended npt seconds with three decimals: pos 83450 gives npt=83.450-.
        Map<String, String> reply = request("PLAY", mControlUrl, "Range: npt=" + (pos / 1000) + "." + String.format("%03d", pos % 1000) + "-\r\n");
        Log.d(TAG, "PLAY from " + pos + " RTP-Info " + reply.get("rtp-info"));
    }

    private void connect(String url) throws IOException {
        Uri uri = Uri.parse(url);
        Socket socket = new Socket();
        // Without a port in the URL, the RTSP default 554 is used; connecting gives up after 5 s.
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), TIMEOUT_MS);
        mOut = socket.getOutputStream();
        mReplies = new LinkedBlockingQueue<>();
        // CSeq starts over with each connection, so its first request carries 1.
        mCSeq = 0;
        // Set before the reader starts, because the reader compares its socket with mSocket to
        // tell a server close from a local one.
        mSocket = socket;
        startReader(socket, mReplies);
    }

    private void parseDescription(String url, Map<String, String> reply) {
        String sdp = reply.get("body");
        // A Content-Base header sets the base for relative control URLs; without it, the request
        // URL is the base.
        String base = reply.containsKey("content-base") ? reply.get("content-base") : url;
        mControlUrl = base;
        mDuration = 0;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            Matcher m = Pattern.compile("a=range:npt=([\\d.]+)-([\\d.]+)").matcher(line);
            if (m.find()) {
                // Duration is range end minus start, so a=range:npt=0-5400.5 gives 5400500 ms; an
                // open range such as npt=0- does not match.
                mDuration = (int) ((Double.parseDouble(m.group(2)) - Double.parseDouble(m.group(1))) * 1000);
            } else if (line.startsWith("a=control:") && !line.endsWith("*")) {
                // The last control attribute belongs to the media, which is what SETUP names.
                String control = line.substring(10);
                mControlUrl = control.startsWith("rtsp://") ? control
                        : base + (base.endsWith("/") ? "" : "/") + control;
            }
        }
        Log.d(TAG, "Duration " + mDuration + " control " + mControlUrl);
    }

    private Map<String, String> request(String method, String url, String headers) throws IOException {
        mCSeq++;
        // The header block ends with a blank line; these requests carry no body.
        String msg = method + " " + url + " RTSP/1.0\r\nCSeq: " + mCSeq + "\r\n"
                + (mSession != null ? "Session: " + mSession + "\r\n" : "")
                + "User-Agent: UniqTV\r\n" + headers + "\r\n";
        Log.d(TAG, "> " + method + " " + url);
        mOut.write(msg.getBytes(StandardCharsets.UTF_8));
        mOut.flush();
        Map<String, String> reply;
        try {
            // A late reply to an earlier request is skipped.
            do {
                // Each poll waits up to 5 s afresh. The loop ends on a timeout, on the closed
                // marker, or on the reply with the current CSeq.
                reply = mReplies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } while (reply != null && !reply.containsKey("closed") && !String.valueOf(mCSeq).equals(reply.get("cseq")));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (reply == null || reply.containsKey("closed")) throw new IOException(method + ": no reply");
        // Any status other than 200 fails the request, redirects included.
        if (!reply.get("status").equals("200")) throw new IOException(method + ": " + reply.get("status"));
        return reply;
    }

    private void startReader(final Socket socket, final LinkedBlockingQueue<Map<String, String>> replies) {
        Thread reader = new Thread("RtspReader") {
            public void run() {
                try {
                    // One char per byte, so Content-Length (in bytes) counts the body's chars.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.isEmpty()) continue;
                        Map<String, String> reply = new HashMap<>();
                        // In RTSP/1.0 200 OK, the second token, 200, is the status.
                        String[] status = line.split(" ");
                        reply.put("status", status.length > 1 ? status[1] : "");
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            int colon = line.indexOf(':');
                            // Header names are lowercased so lookups ignore case; a repeated
                            // header keeps its last value.
                            if (colon > 0) reply.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                        }
                        // The body is read to exactly Content-Length chars, or until the stream
                        // ends.
                        char[] body = new char[reply.containsKey("content-length") ? Integer.parseInt(reply.get("content-length")) : 0];
                        for (int n = 0; n < body.length; ) {
                            int r = in.read(body, n, body.length - n);
                            if (r < 0) break;
                            n += r;
                        }
                        reply.put("body", new String(body));
                        // If the stream ends inside a message, the partial reply is dropped.
                        if (line == null) break;
                        // Requests from the server are not replies to ours.
                        if (status[0].startsWith("RTSP/")) replies.add(reply);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "RTSP connection: " + e.getMessage());
                }
                Map<String, String> closed = new HashMap<>();
                closed.put("closed", "");
                // The closed marker wakes any waiting request at once, so it fails without sitting
                // out the 5 s timeout.
                replies.add(closed);
                // Closed by the server, not by closeSession.
                if (socket == mSocket && mActive) {
                    Log.d(TAG, "RTSP server closed connection");
                    reportError("RTSP server closed connection");
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void scheduleKeepAlive(final Socket socket, final long periodMs) {
        mWorker.schedule(new Runnable() {
            public void run() {
                // The chain stops once the connection is replaced or the session is gone.
                if (socket != mSocket || mSession == null) return;
                try {
                    request("GET_PARAMETER", mControlUrl, "");
                } catch (IOException e) {
                    Log.d(TAG, "Keep alive failed: " + e.getMessage());
                }
                // A failed keep-alive is only logged; the next one is still scheduled.
                scheduleKeepAlive(socket, periodMs);
            }
        }, periodMs, TimeUnit.MILLISECONDS);
    }

    private void closeSession(boolean teardown) {
        Socket socket = mSocket;
        if (socket == null) return;
        // From here a close by either side is no error.
        mSocket = null;
        try {
            // request writes through mOut, so TEARDOWN still goes out after mSocket is cleared.
            if (teardown && mSession != null) request("TEARDOWN", mControlUrl, "");
        } catch (IOException e) {
            Log.d(TAG, "TEARDOWN failed: " + e.getMessage());
        }
        mSession = null;
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e.getMessage());
        }
    }

    private void reportError(final String message) {
        mHandler.post(new Runnable() {
            public void run() {
                // mActive is checked again when the post runs, so an error queued just before
                // deactivate is dropped.
                if (mActive) mListener.onErrorReceived(message);
            }
        });
    }

    private static int findFreePort() {
        // Binding port 0 lets the system pick a free port, which is read before the socket closes.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 4010;
        }
    }
}
