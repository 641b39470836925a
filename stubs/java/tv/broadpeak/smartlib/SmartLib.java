// Stand-in for the Broadpeak SmartLib entry class (tv.broadpeak.smartlib.SmartLib): a singleton
// initialised with the context, analytics address, nanoCDN host and the Broadpeak domain names
// ("*" for all), which opens streaming sessions.
package tv.broadpeak.smartlib;

import android.content.Context;
import android.util.Log;

import tv.broadpeak.smartlib.session.streaming.StreamingSession;

public class SmartLib {
    private static final String TAG = "SmartLib";
    private static SmartLib instance;

    private String domainNames = "";

    public static synchronized SmartLib getInstance() {
        if (instance == null) {
            instance = new SmartLib();
        }
        return instance;
    }

    public void init(Context context, String analyticsAddress, String nanoCdnHost, String broadpeakDomainNames) {
        Log.d(TAG, "init, domains: " + broadpeakDomainNames);
        domainNames = broadpeakDomainNames;
    }

    public StreamingSession createStreamingSession() {
        return new StreamingSession(domainNames);
    }
}
