// Stand-in for the Broadpeak SmartLib's StreamingSessionResult
// (tv.broadpeak.smartlib.session.streaming): the URL a streaming session gives for playback, or an
// error (with an empty URL).
package tv.broadpeak.smartlib.session.streaming;

public class StreamingSessionResult {
    private final String url;
    private final boolean error;

    StreamingSessionResult(String url, boolean error) {
        this.url = url;
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public String getURL() {
        return url;
    }
}
