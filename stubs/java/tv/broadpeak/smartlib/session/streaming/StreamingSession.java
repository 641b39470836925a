// Stand-in for the Broadpeak SmartLib's StreamingSession (tv.broadpeak.smartlib.session.streaming):
// getURL asks the server of an http(s) URL on a Broadpeak domain for the stream and gives back the
// URL it redirects to, the URL itself when it does not redirect, or an error when it cannot be
// reached. Other URLs come back unchanged. The request runs on its own thread, as callers may be on
// the main thread.
package tv.broadpeak.smartlib.session.streaming;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamingSession {
    private static final String TAG = "StreamingSession";
    private static final int TIMEOUT_MS = 5000;

    private final String domainNames;
    private Object player;
    private String url;

    public StreamingSession(String domainNames) {
        this.domainNames = domainNames;
    }

    public StreamingSessionResult getURL(String url) {
        this.url = url;
        final StreamingSessionResult[] result = new StreamingSessionResult[1];
        Thread request = new Thread(() -> result[0] = request(url), "StreamingSession");
        request.start();
        try {
            request.join(3 * TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (result[0] == null) {
            Log.e(TAG, "getURL: no answer for " + url);
            return new StreamingSessionResult("", true);
        }
        return result[0];
    }

    private StreamingSessionResult request(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new StreamingSessionResult(url, false);
        }
        try {
            URL target = new URL(url);
            if (!isBroadpeakDomain(target.getHost())) {
                return new StreamingSessionResult(url, false);
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    String redirected = new URL(target, location).toString();
                    Log.d(TAG, "getURL: " + url + " redirects to " + redirected);
                    return new StreamingSessionResult(redirected, false);
                }
                Log.d(TAG, "getURL: " + url + " answers " + status + " without redirect");
                return new StreamingSessionResult(url, false);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "getURL: cannot reach " + url + ": " + e.getMessage());
            return new StreamingSessionResult("", true);
        }
    }

    private boolean isBroadpeakDomain(String host) {
        for (String domain : domainNames.split(",")) {
            domain = domain.trim();
            if (domain.equals("*") || host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public void attachPlayer(Object player) {
        Log.d(TAG, "attachPlayer " + player);
        this.player = player;
    }

    public void stopStreamingSession() {
        Log.d(TAG, "stopStreamingSession " + url);
        player = null;
    }
}
