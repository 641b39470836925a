/*
 * Runs a native stbclient process in a background loop and steers it over a local TCP connection
 * with the text commands INIT, JOIN and STOP, each ended by CRLF. setUrl records the stream,
 * returns a local UDP URL for the player and calls init when not connected. init loads settings,
 * starts the process loop once and connects through TcpClient. TcpClient results arrive through
 * onResponse, and replies containing "OK" advance mState: CONNECTED sends INIT, the INIT reply
 * leads through flush to JOIN while active, and the JOIN reply gives PLAYING. deactivate clears
 * mActive and sends STOP.
 */
package com.galrezo.nativeplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrezo.tcp.TcpClient;
import com.galrezo.tcp.TcpConnectMessage;
import com.galrezo.unifiedplayer.SystemProperties;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class FccClient implements TcpClient.Callback {

    private Context mContext;
    private boolean mActive = false;
    private TcpClient mTcpClient;
    private String TAG = "UniqTV-FccClient";
    private String mFccClientServer = "127.0.0.1";
    private String mFccServer = "10.180.2.70";
    private String mFccServerPort = "12000";
    private String mUrlToPlay = "";
    /**
     * Passed to stbclient as its listen port and also dialed by connect, so both sides use the
     * same value.
     */
    private int mFccClientPort = 2408;
    private String mLocalUdp = "udp://127.0.0.1:3010";
    /**
     * Local UDP ports cycle from mLocalUdpPort up to one below mLocalUdpPortMax; mCurrLocalUdpPort
     * holds the last one handed out.
     */
    private int mLocalUdpPort = 3010;
    private int mCurrLocalUdpPort = mLocalUdpPort;
    private int mLocalUdpPortMax = 3900;
    private FccState mState = FccState.NOTCONNECTED;
    private Handler mHandler;
    private Handler mTcpClientHandler;
    private boolean doDebug = true;
    private boolean mFccClientServerStarted = false;
    private String mBufferMs = "200000";
    private String mMaxQuedPackets = "2000";
    private String mMaxBurst = "60";
    /**
     * Asks onStop to call flush again when the STOP reply arrives; onInitialized clears it before
     * its own flush.
     */
    private boolean flushAtInitialized = false;

    /**
     * Keeps stbclient running while mActive is true, starting it again after each exit.
     */
    Thread fccClientThread = new Thread() {
        @Override
        public void run() {
            try {
                String stbClientPath = getStbClientPath();
                // An empty path means neither candidate binary is executable, so the thread ends
                // and the loop never runs.
                if(stbClientPath.equals("")) {
                    Log.d(TAG, "No fcc client, exiting thread");
                    return;
                }
                Log.d(TAG, "Lib path " + stbClientPath);

                setState(FccState.NOTCONNECTED);
                // Polls every 300 ms whether or not a process ran; only an interrupt leaves the
                // loop.
                while (true) {
                    if (mActive) {
                        String fccOptions = mFccServer + " " + mFccServerPort + " " + "0.0.0.0" + " " + mFccClientPort + " " + mBufferMs + " " + mMaxQuedPackets + " " + mMaxBurst;
                        String cmd = stbClientPath + " " + fccOptions;
                        Log.d(TAG, "Starting stbclient");
                        // Blocks for as long as stbclient produces output.
                        execCommand(cmd);
                        Log.d(TAG, "FCC stbclient stopped working");
                        // After the process exits, the state drops to NOTCONNECTED; flush then,
                        // while active, calls init so the control connection is rebuilt against
                        // the next instance.
                        setState(FccState.NOTCONNECTED);
                        flush();
                    }
                    sleep(300);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * For "ExoPlayer2" the control port becomes 2508, the UDP range 4010–4899 and the log tag
     * changes; other player types keep 2408 and 3010–3899. TcpClient is started and its handler
     * prepared before any connect request can be sent.
     */
    public FccClient(Context context, String playerType) {
        Log.d(TAG, "Initializing FCC client " + Build.TIME);
        mContext = context;
        if (playerType.equals("ExoPlayer2")) {
            mFccClientPort = 2508;
            mLocalUdp = "udp://127.0.0.1:4010";
            mLocalUdpPort += 1000;
            mLocalUdpPortMax += 1000;
            mCurrLocalUdpPort = mLocalUdpPort;
            TAG = "UniqTV-FccClientExo";
        }
        mTcpClient = new TcpClient(new Handler(Looper.getMainLooper()), this);
        mTcpClient.start();
        mTcpClient.prepareHandler();
    }

    /**
     * Unknown response types are ignored.
     */
    public void handleFCCResponse(int type, String data) {
        switch (type) {
            case TcpClient.RESPONSE_CONNECTED:
                onConnected();
                break;
            case TcpClient.RESPONSE_REPLY:
                processReply(data);
                break;
            case TcpClient.RESPONSE_DISCONNECTED:
                onDisconnected();
                break;
            case TcpClient.RESPONSE_ERROR:
                onError();
                break;
            default:
                break;
        }
    }

    /**
     * Only sets the target for later connect calls; loadFccConf, run by init, may replace
     * mFccClientServer again.
     */
    public void setFccServerData(String fccClientServer, int fccClientPort) {
        mFccClientServer = fccClientServer;
        mFccClientPort = fccClientPort;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * A file at /sdcard/fccserver.txt takes precedence and skips all properties; returns true only
     * in that case.
     */
    public boolean loadFccConf() {
        if (new File("/sdcard/fccserver.txt").exists()) {
            String fccConfString = UnifiedPlayer.readFromFile("/sdcard/fccserver.txt", "UTF-8");
            fccConfString = fccConfString.replace("\n", "");
            String[] parts = fccConfString.split(";");
            mFccClientServer = parts[0];
            mLocalUdp = parts[1];
            Log.d(TAG, "Read fcc client server from sdcard: " + mFccClientServer + ", " + mLocalUdp);
            return true;
        }

        SystemProperties systemProperties = new SystemProperties();
        String fccServer = systemProperties.read("persist.uniqtv.fcc_server");
        String fccClientServer = systemProperties.read("persist.uniqtv.fcc_client_server");
        String fccServerPort = systemProperties.read("persist.uniqtv.fcc_server_port");
        String localDestPort = systemProperties.read("persist.uniqtv.fcc_local_dest_port");
        String localDestPortMax = systemProperties.read("persist.uniqtv.fcc_local_dest_port_max");

        // An empty property keeps the current value.
        if (!fccServer.equals("")) {
            mFccServer = fccServer;
            Log.d(TAG, "Setting FCC server from persist.uniqtv.fccserver: " + mFccServer);
        }
        if (!fccServerPort.equals("")) {
            mFccServerPort = fccServerPort;
        }
        if (!fccClientServer.equals("")) {
            mFccClientServer = fccClientServer;
            Log.d(TAG, "Setting FCC client server: " + mFccServer);
        }
        if (!localDestPort.equals("")) {
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPort);
            // A non-numeric value throws NumberFormatException; init catches it before the process
            // thread is started.
            mLocalUdpPort = Integer.parseInt(localDestPort);
        }
        if (!localDestPortMax.equals("")) {
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPortMax);
            mLocalUdpPortMax = Integer.parseInt(localDestPortMax);
        }

        String bufferMs = systemProperties.read("persist.uniqtv.fcc_buffer_ms");
        String maxQPackets = systemProperties.read("persist.uniqtv.fcc_max_packets");
        String maxBurst = systemProperties.read("persist.uniqtv.fcc_max_burst");
        if (!bufferMs.equals("")) {
            mBufferMs = bufferMs;
        } else {
            // Unlike the settings above, empty buffer and queue properties reset to defaults on
            // every call; the queue default here is 5000, not the field's initial 2000.
            mBufferMs = "200000";
        }
        if (!maxQPackets.equals("")) {
            mMaxQuedPackets = maxQPackets;
        } else {
            mMaxQuedPackets = "5000";
        }

        if (!maxBurst.equals("")) {
            mMaxBurst = maxBurst;
        }
        return false;
    }

    public void init() {
        Log.d(TAG, "init");
        try {
            loadFccConf();

            // Thread.start may run only once per Thread object, so this flag keeps later init
            // calls from starting it again.
            if (!mFccClientServerStarted) {
                fccClientThread.start();
                mFccClientServerStarted = true;
                if (mState == FccState.NOTCONNECTED) {
                    Log.d(TAG, "Connect to " + mFccClientServer + ":" + mFccClientPort);
                    // The state is checked now, but connect runs 200 ms later on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(mFccClientServer, mFccClientPort);
                        }
                    }, 200);
                }
            } else {
                if (mState == FccState.NOTCONNECTED) {
                    connect(mFccClientServer, mFccClientPort);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error at connect to FCC client server " + e.getMessage());
            setState(FccState.NOTCONNECTED);
            e.printStackTrace();
        }
    }

    public void connect(String ip, int port) {
        Log.d(TAG, "connect " + ip + ":" + port);
        // Stops a second REQUEST_CONNECT while one is pending; from any other state a new connect
        // is sent.
        if (mState == FccState.CONNECTING) {
            Log.d(TAG, "Connecting already in progress");
            return;
        }
        setState(FccState.CONNECTING);
        sendMessage(TcpClient.REQUEST_CONNECT, new TcpConnectMessage(ip, port));
    }

    @Override
    public void onResponse(int type, String message) {
        handleFCCResponse(type, message);
    }

    public void onConnected() {
        Log.d(TAG, "onConnected");
        setState(FccState.CONNECTED);
        // The first command on a new connection is INIT.
        sendInit();
    }

    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
        setState(FccState.NOTCONNECTED);
    }

    public void onError() {
        Log.d(TAG, "onError");
        setState(FccState.NOTCONNECTED);
    }

    /**
     * Only enables the process loop and flush; nothing is sent.
     */
    public void activate() {
        mActive = true;
    }

    public String setUrl(String uri) {
        Log.d(TAG, "setUrl " + uri);
        mActive = true;
        mUrlToPlay = uri;
        String localAddr = getLocalAddr();
        if (mUrlToPlay.contains("vstb:")) {
            localAddr = "vstb:" + localAddr;
            mUrlToPlay = mUrlToPlay.replace("vstb:", "");
            mUrlToPlay = mUrlToPlay.replace("vstb://", "");
        }
        if (mUrlToPlay.contains("dclr:")) {
            localAddr = "dclr:" + localAddr;
            mUrlToPlay = mUrlToPlay.replace("dclr:", "");
            mUrlToPlay = mUrlToPlay.replace("dclr://", "");
        }
        if (mState == FccState.NOTCONNECTED) {
            Log.d(TAG, "at seturl state: " + mState);
            init();
        }
        return localAddr;
    }

    /**
     * Acts according to state. INITIALIZED joins at once. STOPPED and NOTCONNECTED restart the
     * INIT sequence, and onInitialized calls flush again to join. In-flight states wait for their
     * reply; the STOP reply flushes again.
     */
    public void flush() {
        Log.d(TAG, "flush " + mUrlToPlay);
        if (!mActive) {
            Log.d(TAG, "Stopping flush, not active");
            return;
        }
        Log.d(TAG, "State at flush: " + mState);
        switch (mState) {
            case STOPPED:
                flushAtInitialized = true;
                sendInit();
                break;
            // Only the flag is set; it takes effect once a STOP reply reaches onStop.
            case PLAYING:
                flushAtInitialized = true;
                break;
            case NOTCONNECTED:
                init();
                flushAtInitialized = true;
                break;
            case CONNECTED:
                break;
            case INIT:
                break;
            case INITIALIZED:
                flushAtInitialized = true;
                sendJoin();
                break;
            case JOIN:
                break;
            case STOP:
                flushAtInitialized = true;
                break;
            case CONNECTING:
                flushAtInitialized = true;
                break;
        }
    }

    public void deactivate() {
        Log.d(TAG, "deactivate");
        // mActive is cleared first, so the flush that onStop may call returns at once instead of
        // rejoining.
        mActive = false;
        if (mState == FccState.NOTCONNECTED || mState == FccState.STOPPED) {
            Log.d(TAG, "Not sending stop, state: " + mState);
            return;
        }
        sendStop();
    }

    private void sendInit() {
        Log.d(TAG, "sendInit");
        String initCommand = "INIT " + getInitAddr() + "\r\n";
        setState(FccState.INIT);
        sendMessage(TcpClient.REQUEST_SEND, initCommand);
    }

    private void sendJoin() {
        Log.d(TAG, "sendJoin");
        // Carries the URL with any vstb: or dclr: prefix already removed by setUrl.
        String joinCommand = "JOIN " + mUrlToPlay + "\r\n";
        setState(FccState.JOIN);
        sendMessage(TcpClient.REQUEST_SEND, joinCommand);
    }

    private void onJoin() {
        Log.d(TAG, "onJoin");
        setState(FccState.PLAYING);
    }

    private void sendStop() {
        Log.d(TAG, "sendStop");
        if (mState == FccState.STOPPED || mState == FccState.STOP) {
            Log.d(TAG, "sendStop - not sending, allready in stopped state");
            return;
        }
        // The state changes before sending, so a second call is a no-op. The reply moves it to
        // STOPPED.
        setState(FccState.STOP);
        String stopCommand = "STOP" + "\r\n";
        sendMessage(TcpClient.REQUEST_SEND, stopCommand);
    }

    private void onStop() {
        Log.d(TAG, "onStop");
        setState(FccState.STOPPED);
        // The flag is consumed before flush so that the flush it triggers cannot loop back here by
        // itself.
        if (flushAtInitialized) {
            flushAtInitialized = false;
            flush();
        }
    }

    private void onInitialized() {
        Log.d(TAG, "onInitialized");
        setState(FccState.INITIALIZED);
        // With the state now INITIALIZED and mActive true, the flush below sends JOIN.
        flushAtInitialized = false;
        flush();
    }

    private void processReply(String data) {
        if (doDebug) {
            Log.d(TAG, "Reply:" + data);
        }
        // A reply without "OK" drops to NOTCONNECTED; the next setUrl or flush then calls init,
        // which reconnects because the thread is already running.
        if (data.contains("OK") == false) {
            setState(FccState.NOTCONNECTED);
            return;
        }
        // Which command the reply answers is inferred from mState.
        switch (mState) {
            case INIT:
                onInitialized();
                break;
            case JOIN:
                setState(FccState.PLAYING);
                break;
            case STOP:
                onStop();
                break;
            case INITIALIZED:
                break;
            case PLAYING:
                break;
            case NOTCONNECTED:
                break;
            case CONNECTING:
                setState(FccState.CONNECTED);
                break;
            case CONNECTED:
                break;
            case STOPPED:
                break;
            default:
                break;
        }
    }

    /**
     * timeStart and timeEnd log elapsed wall-clock milliseconds for an operation.
     */
    private long timeStart() {
        return System.currentTimeMillis();
    }

    private void timeEnd(String op, long start) {
        long end = System.currentTimeMillis();
        Log.d(TAG, "Timed " + op + ": " + (end - start));
    }

    private void setState(FccState state) {
        Log.d(TAG, "Set state: " + state);
        mState = state;
    }

    private void sendMessage(int type, Object message) {
        Log.d(TAG, "sendMessage " + type);
        mTcpClient.sendRequest(type, message);
    }

    /**
     * getLocalUdpPort runs twice, so each call advances the port by two: from 3010 the first call
     * moves to 3011 and returns a URL with 3012.
     */
    public String getLocalAddr() {
        String ip = "127.0.0.1";
        getLocalUdpPort();
        return "udp://" + ip + ":" + getLocalUdpPort();
    }

    /**
     * Wraps on reaching the maximum: after 3899 the next value, 3900, is replaced by 3010, so
     * returned ports stay within 3010–3899.
     */
    public String getLocalUdpPort() {
        mCurrLocalUdpPort++;
        if (mCurrLocalUdpPort >= mLocalUdpPortMax) {
            mCurrLocalUdpPort = mLocalUdpPort;
        }
        return String.valueOf(mCurrLocalUdpPort);
    }

    /**
     * Reads the current port without advancing it, matching the URL setUrl last returned.
     */
    public String getInitAddr() {
        return "udp://" + "127.0.0.1" + ":" + mCurrLocalUdpPort;
    }

    /**
     * Blocks until the output ends, normally when the process exits. stdout and stderr are read
     * as one stream and logged.
     */
    private void execCommand(String cmd) {
        try {
            Log.d(TAG, "Executing cmd: " + cmd);
            // The command is split on single spaces, so a path or argument containing a space
            // becomes separate tokens.
            Process process = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            reader.close();
            // The exit code is not read; the caller treats any return as the process having
            // stopped.
            process.getOutputStream().close();
        } catch (IOException e) {
            // Failure to start is only logged; the loop marks NOTCONNECTED and tries again after
            // 300 ms.
            e.printStackTrace();
        }
    }

    private String getStbClientPath() {
        // The binary bundled in the app's native library directory is preferred over the system
        // one.
        String userLibDir = Util.getUserNativeLibPath(mContext);
        String userLibPath = userLibDir + "libstbclient.so";
        if(isExecutable(userLibPath)) {
            return userLibPath;

        }
        String systemLibPath = "/system/bin/stbclient";
        if(isExecutable(systemLibPath)) {
            return systemLibPath;
        }
        return "";

    }

    private boolean isExecutable(String pathname) {
        File file = new File(pathname);
        if (file.exists() && file.canExecute()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first IPv4 address found on eth0 at once; otherwise the last IPv4 seen on wlan0,
     * or "" when neither exists or enumeration fails.
     */
    public String getEthernetIP() {
        Log.d(TAG, "getDeviceInterfaces");
        Map<String, String> interfaces = new HashMap<>();
        String result = null;
        String resultWifi = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                networkInterface.getHardwareAddress();
                Log.d(TAG, "going through inteface " + name);

                Enumeration<InetAddress> enumAddr = networkInterface.getInetAddresses();
                while (enumAddr.hasMoreElements()) {
                    InetAddress addr = enumAddr.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 addresses contain ':' and are skipped
                        if(sAddr.contains(":")) {
                            Log.d(TAG, "Skipping addr " + sAddr);
                            continue;
                        }
                        if(name.equals("wlan0")) {
                            Log.d(TAG, "Found wifi IP: " + sAddr);
                            resultWifi = sAddr;
                        }
                        if(name.equals("eth0")) {
                            Log.d(TAG, "Found ethernet IP: " + sAddr);
                            result = sAddr;
                            return result;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if(resultWifi != null && !resultWifi.equals("")) {
            return resultWifi;
        }
        return "";
    }
}
