/*
 * Runs a socket client on its own HandlerThread. After start() and prepareHandler(), callers post
 * REQUEST_CONNECT with a TcpConnectMessage, or REQUEST_SEND with a String, through sendRequest.
 * connect and send run on that thread, and each new socket gets a reader thread that posts every
 * received line. All results reach the Callback on the response handler. The handler thread and
 * the reader threads share mSocket under mLock, and whichever side clears it first decides whether
 * a disconnect is reported.
 */
package com.galrezo.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A line-based TCP client. Requests are handled on the client's own thread; each reply line and
 * each link event is handed to the callback on the handler given at construction.
 */
public class TcpClient extends HandlerThread {

    /**
     * REQUEST values are message types for sendRequest; RESPONSE values are the type passed to
     * Callback.onResponse.
     */
    public static final int REQUEST_CONNECT = 100001;
    public static final int RESPONSE_CONNECTED = 100002;
    public static final int REQUEST_SEND = 100003;
    public static final int RESPONSE_REPLY = 100004;
    public static final int RESPONSE_DISCONNECTED = 100006;
    public static final int RESPONSE_ERROR = 1000015;

    private static final int CONNECT_TIMEOUT_MS = 3000;

    public interface Callback {
        void onResponse(int type, String message);
    }

    private final String TAG = "UniqTV-TcpClient";
    private final Handler mResponseHandler;
    private final Callback mCallback;
    /**
     * Null until prepareHandler runs, so sendRequest needs that call first.
     */
    private Handler mRequestHandler;
    /**
     * Guards mSocket, which reader threads also read and clear.
     */
    private final Object mLock = new Object();
    private Socket mSocket;

    public TcpClient(Handler responseHandler, Callback callback) {
        super("TcpClient");
        mResponseHandler = responseHandler;
        mCallback = callback;
    }

    /**
     * Call after start(): binds the request handler to this thread's looper.
     */
    public void prepareHandler() {
        mRequestHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REQUEST_CONNECT:
                        TcpConnectMessage address = (TcpConnectMessage) msg.obj;
                        connect(address.ip, address.port);
                        break;
                    case REQUEST_SEND:
                        send((String) msg.obj);
                        break;
                    // Unknown request types are ignored.
                    default:
                        break;
                }
            }
        };
    }

    public void sendRequest(int type, Object message) {
        // The object must match the type, a TcpConnectMessage for connect and a String for send,
        // or the cast fails on the client thread.
        mRequestHandler.obtainMessage(type, message).sendToTarget();
    }

    private void respond(final int type, final String message) {
        mResponseHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onResponse(type, message);
            }
        });
    }

    private void connect(String ip, int port) {
        Log.d(TAG, "connect " + ip + ":" + port);
        // Any existing link is dropped first; its reader then finds mSocket changed and reports no
        // disconnect.
        close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            Log.d(TAG, "Connect failed: " + e.getMessage());
            // After a failed connect mSocket stays null, so later sends answer not connected.
            respond(RESPONSE_ERROR, e.getMessage());
            return;
        }
        synchronized (mLock) {
            mSocket = socket;
        }
        startReader(socket);
        respond(RESPONSE_CONNECTED, "");
    }

    private void send(String text) {
        Socket socket;
        synchronized (mLock) {
            socket = mSocket;
        }
        if (socket == null) {
            respond(RESPONSE_ERROR, "not connected");
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            // The text is written as given; no line end is added.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "Send failed: " + e.getMessage());
            // Because mSocket is cleared first, the reader that ends on this close reports no
            // disconnect, only this error.
            close();
            respond(RESPONSE_ERROR, e.getMessage());
        }
    }

    private void close() {
        Socket socket;
        synchronized (mLock) {
            socket = mSocket;
            mSocket = null;
        }
        closeSocket(socket);
    }

    private void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "Close failed: " + e.getMessage());
            }
        }
    }

    /**
     * Reads reply lines until the link ends. A link ended by the peer is reported as
     * disconnected; one closed here for a new connect is not.
     */
    private void startReader(final Socket socket) {
        new Thread("TcpClientReader") {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines arrive without their terminator, one callback each.
                        respond(RESPONSE_REPLY, line);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Read ended: " + e.getMessage());
                }
                boolean current;
                synchronized (mLock) {
                    // Only the reader of the current socket clears it and reports the disconnect.
                    current = mSocket == socket;
                    if (current) {
                        mSocket = null;
                    }
                }
                closeSocket(socket);
                if (current) {
                    respond(RESPONSE_DISCONNECTED, "");
                }
            }
        }.start();
    }
}
