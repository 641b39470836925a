/*
 * Runs an external stbclient executable on a background thread and restarts it whenever it exits,
 * while rewriting player URLs and handing out local UDP addresses that line up with that client's
 * ports. loadFccConf fills the server, port and tuning fields from a file on /sdcard or from
 * system properties. The thread reads those fields each time it builds the command line, so init
 * calls loadFccConf before starting the thread. The thread checks the shared mActive flag, which
 * getUrl, activate and startAndActivate set, to decide whether to launch the process.
 */
package com.galrezo.nativeplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.galrezo.tcp.TcpClient;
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

public class FccMinimalClient
{
	private Context mContext;
	
	private Handler mHandler;
	
	private Handler mTcpClientHandler;
	private TcpClient mTcpClient;
	
	/**
	 * Written by callers and read by fccClientThread on each pass of its loop.
	 */
	private boolean mActive = false;
	
	private String TAG = "UniqTV-FccMinClient";
	
	
	private String mFccClientServer = "127.0.0.1";
	private String mFccServer = "192.168.88.240";
	private String mFccServerPort = "12345";
	
	private String mUrlToPlay = "";
	
	/**
	 * Passed to stbclient as its listening port, and substituted into URLs by getUrl.
	 */
	private int mFccClientPort  = 2208;
	private String mLocalUdp = "udp://127.0.0.1:3010";
	
	/**
	 * Rotation range for getLocalUdpPort: mLocalUdpPort is the base, mLocalUdpPortMax is
	 * exclusive, and mCurrLocalUdpPort is the last port handed out.
	 */
	private int mLocalUdpPort = 3010;
	private int mCurrLocalUdpPort = 3010;
	private int mLocalUdpPortMax = 3900;
	
	private FccState mState = FccState.NOTCONNECTED;
	
	private boolean doDebug = true;
	/**
	 * Guards fccClientThread.start(), because starting the same Thread twice throws
	 * IllegalThreadStateException.
	 */
	private boolean mFccClientServerStarted = false;
	
	/**
	 * Kept as strings because they are only ever joined into the stbclient command line as they
	 * stand.
	 */
	private String mBufferMs = "200000";
	private String mMaxQuedPackets = "5000";
	private String mMaxBurst = "10";
	private boolean flushAtInitialized = false;

	
	public FccMinimalClient(Context context, String playerType)
	{
		Log.d(TAG, "Initializing FCC client " + Build.TIME);
		mContext = context;
	    // ExoPlayer2 shifts every default by 1000: client port 2308, UDP range 4010 to 4900, with
	    // the counter starting at 4010. This keeps its range apart from the default 3010 to 3900.
	    if (playerType.equals("ExoPlayer2")){
            mFccClientPort  = 2308;
            mLocalUdp = "udp://127.0.0.1:4010";
            mLocalUdpPort = mLocalUdpPort+1000;
            mLocalUdpPortMax = mLocalUdpPortMax+1000;
            mCurrLocalUdpPort = mLocalUdpPort;
			TAG = "UniqTV-FccClientExo";
        }
    }
	
	public void setFccServerData(String serverIP, int localPort)
	{
		mFccClientServer = serverIP;
		mFccClientPort  = localPort;
	}
	
	public boolean isActive(){
		return mActive;
	}
	
	public boolean loadFccConf(){
	    // Config file format: <client server>;<local udp address>
	    File f = new File("/sdcard/fccserver.txt"); 
	    // A file that exists takes priority and skips every system property. It must hold at least
	    // one ';' after newlines are removed, or config[1] throws, and init catches and logs that
	    // exception.
	    if(f.exists()){
	        String fileContent = UnifiedPlayer.readFromFile("/sdcard/fccserver.txt", "UTF-8");
	        fileContent = fileContent.replace("\n","");
	        String[] config = fileContent.split(";");
	        mFccClientServer = config[0];
            mLocalUdp = config[1];
	        Log.d(TAG, "Read fcc client server from sdcard: " + mFccClientServer + ", " + mLocalUdp);
	        return true;
        }
	    SystemProperties systemProperties = new SystemProperties();
        String fccServer = systemProperties.read("persist.uniqtv.fcc_server");
        // Both server and port get defaults here, so the non-empty checks at 110 and 114 always
        // pass and overwrite the field defaults.
        if (fccServer.equals(""))
            fccServer = "10.180.2.70";
        String fccClientServer = systemProperties.read("persist.uniqtv.fcc_client_server");
        String fccServerPort = systemProperties.read("persist.uniqtv.fcc_server_port");
        if (fccServerPort.equals(""))
            fccServerPort = "12000";
        String fccLocalDestPort = systemProperties.read("persist.uniqtv.fcc_local_dest_port");
        String fccLocalDestPortMax = systemProperties.read("persist.uniqtv.fcc_local_dest_port_max");
        
        if (!fccServer.equals("")){
            mFccServer = fccServer;
            Log.d(TAG, "Setting FCC server from persist.uniqtv.fccserver: " + mFccServer);
        }
        if (!fccServerPort.equals("")){
            mFccServerPort = fccServerPort;
        }
        if (!fccClientServer.equals("")){
            mFccClientServer = fccClientServer;
            Log.d(TAG, "Setting FCC client server: " + mFccServer);
        }
        // A non-numeric property makes parseInt throw before the buffer and burst properties are
        // read. Changing the base does not move mCurrLocalUdpPort until the counter wraps.
        if (!fccLocalDestPort.equals("")){
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPort);
            mLocalUdpPort = Integer.parseInt(fccLocalDestPort);
        }
        if (!fccLocalDestPortMax.equals("")){
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPortMax);
            mLocalUdpPortMax = Integer.parseInt(fccLocalDestPortMax);
        }
        
        String fccBufferMs = systemProperties.read("persist.uniqtv.fcc_buffer_ms");
        String fccMaxPackets = systemProperties.read("persist.uniqtv.fcc_max_packets");
        String fccMaxBurst = systemProperties.read("persist.uniqtv.fcc_max_burst");
        if (!fccBufferMs.equals(""))
            mBufferMs = fccBufferMs;
        if (!fccMaxPackets.equals(""))
            mMaxQuedPackets = fccMaxPackets;
        if (!fccMaxBurst.equals(""))
            mMaxBurst = fccMaxBurst;    
	    // Returns false whenever the settings came from properties rather than from the file.
	    return false;
	}
	
	
	public void startAndActivate(){
		mActive = true;
		init();
	}
	
	
	/**
	 * Exactly one instance exists. While mActive is true, each pass blocks in execCommand until
	 * the process's output closes, then relaunches it 300 ms later. While mActive is false, it
	 * only polls every 300 ms.
	 */
	Thread fccClientThread = new Thread()
	{
	    @Override
	    public void run() {
            try {
                String path = getStbClientPath();
                // If neither candidate executable is found, the thread ends for good, because init
                // has already marked it as started.
                if (path.equals("")){
                    Log.d(TAG, "No fcc client, exiting thread");
                    return;
                } else {
                    Log.d(TAG, "Lib path " + path);
                }
                
                while (true){
                    if (mActive){
                        // The arguments are joined with single spaces and execCommand splits on
                        // spaces, so no value may contain a space.
                        String stbClientArgs = mFccServer + " " + mFccServerPort + " 0.0.0.0 " + mFccClientPort + " " + mBufferMs + " " + mMaxQuedPackets + " " + mMaxBurst;
                        Log.d(TAG, "Starting stbclient");
                        execCommand(path + " " + stbClientArgs);
                        Log.d(TAG, "FCC stbclient stopped working");
                    }
                    sleep(300);
                }   
            } catch (InterruptedException e) {            
                e.printStackTrace();
            }
        }
    };
	
	
	public void init(){
		Log.d(TAG, "init");
		try
		{
		    // If an exception is thrown here, the thread is never started, but a later init call
		    // can try again.
		    loadFccConf();
            if (!mFccClientServerStarted){
                mActive = true;
                fccClientThread.start();
                mFccClientServerStarted = true;
            }
		}
		catch (Exception e)
		{
            Log.d(TAG, "Error at connect to FCC client server " + e.getMessage());
            e.printStackTrace();
		}
	}

	public void activate(){
	    mActive = true;
	}
	
	public String getUrl(String url)
	{
		Log.d(TAG, "getUrl " + url);
		
		mActive = true;
		
		mUrlToPlay = url;
		
		if (url.contains("http://127.0.0.1:2208/udp"))
		    return url.replace("http://127.0.0.1:2208/udp", "http://127.0.0.1:" + mFccClientPort + "/udp");
		
		return url;
	}

	public String getLocalAddr(){
		getLocalUdpPort();
		return "udp://127.0.0.1:" + this.getLocalUdpPort();
	}
	
	public String getLocalUdpPort(){
		// Wraps to the base once the increment reaches the max. With the defaults, 3899 becomes
		// 3900, which is at least 3900, so it returns 3010. The values returned therefore stay
		// within base to max minus 1.
		mCurrLocalUdpPort++;
		if (mCurrLocalUdpPort >= mLocalUdpPortMax)
			mCurrLocalUdpPort = mLocalUdpPort;
		return String.valueOf(mCurrLocalUdpPort);
	}
	
	/**
	 * Does not advance the counter. It returns the last port handed out, or the starting port if
	 * none has been handed out yet.
	 */
	public String getInitAddr(){
		return "udp://127.0.0.1:" + mCurrLocalUdpPort;
	}
	

	
	/**
	 * If the process fails to start, the IOException is logged and the method returns at once, so
	 * the caller's loop retries 300 ms later.
	 */
	private void execCommand(String command)
    {
        try {
        	Log.d(TAG, "Executing cmd: " + command);
            // stdout and stderr are read as one stream and logged. The loop ends when the process
            // closes it, which is what lets the caller's restart loop continue.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
          
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String currLine;

            while ((currLine = reader.readLine()) != null) {
            	Log.d(TAG, currLine);
            }
            reader.close();
            process.getOutputStream().close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The copy in the app's native library directory is preferred over the system binary. An empty
     * string means neither file exists with execute permission.
     */
    private String getStbClientPath(){
        String stbclientPath = Util.getUserNativeLibPath(mContext) + "libstbclient.so";
        if (isExecutable(stbclientPath))
            return stbclientPath;
        if (isExecutable("/system/bin/stbclient"))
            return "/system/bin/stbclient";
        return "";
    }
    
    private boolean isExecutable(String filePath){
        File f = new File(filePath);
        return f.exists() && f.canExecute();
    }
	
	
    public String getEthernetIP(){
        Log.d(TAG, "getDeviceInterfaces");
        String wifiIp = "";
        HashMap<String, String> ipPerInterface = new HashMap<String, String>();

        try {
                // The first non-loopback IPv4 address on eth0 returns immediately, wherever eth0
                // appears in the enumeration. For wlan0, each IPv4 address overwrites the previous
                // one, so the last one is kept as the fallback.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String ip = "";
                    String ifacename = networkInterface.getName();
                    byte[] mac = networkInterface.getHardwareAddress();
                    Log.d(TAG, "going through inteface " + ifacename);
                    
                    for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            ip = inetAddress.getHostAddress().toString();
                            // A colon in the host address marks it as IPv6, which is skipped.
                            if (ip.contains(":")){
                                Log.d(TAG, "Skipping addr " + ip);
                                continue;
                            }
                            if (ifacename.equals("wlan0")){
                                Log.d(TAG, "Found wifi IP: " + ip);
                                wifiIp = ip;
                            }
                            if (ifacename.equals("eth0")){
                                Log.d(TAG, "Found ethernet IP: " + ip);
                                return ip;
                            }
                        }
                        
                    }
                }
            } catch (SocketException e) {
                    e.printStackTrace();
            }
        // When neither eth0 nor wlan0 had an IPv4 address, or enumeration failed with a
        // SocketException, the result is an empty string.
        if (wifiIp != null && !(wifiIp.equals("")))
            return wifiIp;
            return "";
    }
	
}
