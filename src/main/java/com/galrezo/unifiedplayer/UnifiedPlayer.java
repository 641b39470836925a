/*
 * Gives concrete players a shared contract plus the logic that sits above any one engine: choosing
 * tracks, loading external subtitles and resuming after app activation. Track choice runs
 * findPreferred over the listener's preference list and the subclass's language map, then calls
 * the subclass's setter with isManual false; host overrides pass true. External subtitles go from
 * setVodAssets (JSON into mExternalAssets) through setExternalSubtitles, which downloads on a
 * worker thread and caches in mExternalAdded, to setSubtitleByLocalPath on the UI thread. Resume
 * reads mLastUrl and mLastPosition, which this class never writes.
 */
package com.galrezo.unifiedplayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the OTT players that GroupPlayer creates by class name. The players report through
 * playerListener; the language choice, external subtitle assets and app activation are shared
 * here.
 */
public abstract class UnifiedPlayer {
    private static final String TAG = "[UniqTV-unifiedPlayer]";

    public enum noMatchType { AUDIO, SUBLANG }

    /**
     * The host side. It both receives reports and supplies the preferences and the
     * subtitles-disabled flag that the automatic choice asks for.
     */
    public interface PlayerListener {
        void onPositionUpdate(int pos);

        void onDurationUpdate(int duration);

        void onStateChanged(int state);

        void onPlayerUuidChanged(String uuid);

        void onError(int code, String extra);

        void onAudioLangChanged(String lang);

        void onSubLangChanged(String lang);

        void onRenderedFirstFrame();

        void onTtxExistsStatus(boolean status);

        /**
         * Preference lists in priority order for findPreferred; a null list makes it return -1.
         */
        ArrayList<LanguageData> onSubtitleLanguageRequested();

        ArrayList<LanguageData> onAudioLanguageRequested();

        /**
         * When true, autoSetSubtitles turns subtitles off instead of matching.
         */
        boolean onSubtitlesDisabled();

        void onExoPlayerInitialized(ExoPlayer player);

        void onVideoRenditionChanged(String rendition);
    }

    /**
     * Flipped by activate and deactivate.
     */
    public boolean isActive = false;
    public PlayerListener playerListener = null;
    public Map<Integer, String> mAudioTracks = new HashMap<>();

    protected Context mContext;
    protected long mID;
    protected int mState = 0;
    protected int mExternState = 0;
    protected boolean mInitInProgress = false;
    /**
     * While this is empty, resumePlay does nothing.
     */
    protected String mLastUrl = "";
    /**
     * The start offset in ms that resumePlay passes to play(url, startMs).
     */
    protected int mLastPosition = 0;
    protected Map<Integer, String> mSubtitleTracks = new HashMap<>();
    /**
     * External assets by the id they are listed under, from 1000 up.
     */
    protected Map<Integer, VodAsset> mExternalAssets = new HashMap<>();
    /**
     * Local copies of external subtitle files already fetched, by asset id.
     */
    protected Map<Integer, String> mExternalAdded = new HashMap<>();
    protected boolean manualAudioSet = false;
    protected boolean manualSubtitleSet = false;
    /**
     * setExternalSubtitles stores the asset id here, so external tracks read as 1000 and up.
     */
    protected int currSubTrackIdx = -1;
    protected int mCurrAudioTrackIdx = 0xFF;
    /**
     * When 1, NativePlayer.clearFrame leaves the surface alone.
     */
    protected int mKeepFrameOnClear = 0;
    /**
     * setAppActivated resumes only when this is true.
     */
    protected boolean mResumePlayOnAppActivated = false;
    /**
     * Stored by storeScreenSize; nothing here reads them.
     */
    protected int mX, mY, mWidth, mHeight;

    public abstract void init(long id, Context context, PlayerViewGroup playerGroup, String proxyUrl);

    public abstract void createSurfaceView(String proxyUrl);

    public abstract void setCurrentPosition();

    public abstract void setNotifyInterval(int interval);

    public abstract void setAutoPlay(boolean autoPlay);

    public abstract void setForceBitrateQuality(String quality);

    public abstract void setMaxVideoBitrate(int bitrate);

    public abstract void setState(int state);

    public abstract int getState();

    public abstract void setError(int error, String msg);

    public abstract void play();

    public abstract void play(String url);

    public abstract void play(String url, String proxy);

    public abstract void play(String url, int startMs);

    public abstract void setProxy(String proxy);

    public abstract void setDataSource(String url);

    public abstract void pause();

    public abstract void pause(int position);

    public abstract void stop();

    public abstract void seekTo(int msec);

    public abstract int getCurrentPosition();

    public abstract void show();

    public abstract void hide();

    public abstract void setSizeAndPosition(int x, int y, int width, int height);

    public abstract void sendViewToBack(boolean secondary);

    public abstract void setResizeMode(boolean resizeMode);

    public abstract void setCleanFrameMode(int mode);

    public abstract void setRendererIndex();

    public abstract void setBroadpeakSessionEnabled(boolean enabled);

    public abstract void setVolume(float level);

    public abstract float getVolume();

    public abstract void mute(boolean mute);

    public abstract boolean isMuted();

    public abstract Map<Integer, String> getAudioLanguages();

    public abstract int getCurrentAudioLanguage();

    public abstract void setAudioLanguage(int index, boolean isManual);

    public abstract void setAudioLanguageByUid(String uid);

    public abstract Map<Integer, String> getSubtitleLanguages();

    public abstract int getCurrentSubtitleLanguage();

    public abstract void setSubtitleLanguage(int index, boolean isManual);

    public abstract boolean setSubtitleByLocalPath(String path, VodAsset asset);

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * While true, state changes are recorded but not reported.
     */
    public void setInitInProgress(boolean inProgress) {
        mInitInProgress = inProgress;
    }

    public void activate() {
        Log.d(TAG, "activate " + mID);
        isActive = true;
    }

    public void deactivate() {
        Log.d(TAG, "deactivate " + mID);
        isActive = false;
    }

    public void storeScreenSize(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public void setSubTrack(int index) {
        currSubTrackIdx = index;
    }

    /**
     * The form used when no track matched or a download failed.
     */
    public void callListenerChanged(noMatchType type) {
        callListenerChanged(type, "");
    }

    /**
     * Tells the listener the audio or subtitle language now in use; "" when no track matched and
     * "nosubs" when subtitles are off.
     */
    public void callListenerChanged(noMatchType type, String lang) {
        Log.d(TAG, "callListenerChanged " + type + " [" + lang + "]");
        // Without a listener the change is only logged.
        if (playerListener == null) return;
        switch (type) {
            case AUDIO:
                playerListener.onAudioLangChanged(lang);
                break;
            case SUBLANG:
                playerListener.onSubLangChanged(lang);
                break;
        }
    }

    /**
     * Picks the first audio track matching the listener's preferences, taken in order.
     */
    public void autoSetAudio() {
        if (playerListener == null) return;
        // The result is a key of the subclass's map, not a list position.
        int index = findPreferred(playerListener.onAudioLanguageRequested(), getAudioLanguages());
        Log.d(TAG, "autoSetAudio: " + index);
        if (index < 0) {
            // Audio stays as it is; the listener is only told that nothing matched.
            callListenerChanged(noMatchType.AUDIO);
            return;
        }
        setAudioLanguage(index, false);
    }

    /**
     * As autoSetAudio for subtitles; while the listener has subtitles disabled they are turned
     * off instead.
     */
    public void autoSetSubtitles() {
        if (playerListener == null) return;
        if (playerListener.onSubtitlesDisabled()) {
            Log.d(TAG, "autoSetSubtitles: subtitles disabled");
            // -1 with isManual false is an automatic off, unlike closeSubtitle's manual one.
            setSubtitleLanguage(-1, false);
            return;
        }
        int index = findPreferred(playerListener.onSubtitleLanguageRequested(), getSubtitleLanguages());
        Log.d(TAG, "autoSetSubtitles: " + index);
        if (index < 0) {
            callListenerChanged(noMatchType.SUBLANG);
            return;
        }
        setSubtitleLanguage(index, false);
    }

    /**
     * A track matches when its language, without the " 2" style suffix of duplicates, equals the
     * preference's uid or one of its keywords, ignoring case. Tracks are tried in index order.
     */
    private static int findPreferred(List<LanguageData> prefs, Map<Integer, String> tracks) {
        if (prefs == null || tracks == null) return -1;
        // The TreeMap copy sorts by key, since HashMap iteration order is unspecified.
        Map<Integer, String> ordered = new TreeMap<>(tracks);
        // Preferences are the outer loop, so their order beats track order: prefs [fra, eng] over
        // {1: "eng", 3: "fra"} give 3.
        for (LanguageData pref : prefs) {
            for (Map.Entry<Integer, String> track : ordered.entrySet()) {
                if (track.getValue() == null) continue;
                // Only the text before the first space is compared, so "eng 2" matches as "eng".
                String lang = track.getValue().split(" ")[0];
                if (lang.equalsIgnoreCase(pref.languageUid)) return track.getKey();
                // Without keywords only the uid can match.
                if (pref.keywords == null) continue;
                for (String keyword : pref.keywords) {
                    if (lang.equalsIgnoreCase(keyword)) return track.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Reads a JSON list of VodAsset into mExternalAssets under ids 1000, 1001, ... Assets of a
     * type not known here are left out. Returns false when the JSON cannot be read.
     */
    public boolean setVodAssets(String json) {
        Log.d(TAG, "setVodAssets " + json);
        try {
            // Parsing comes before clear(), so JSON that fails to parse leaves the previous assets
            // in place.
            List<VodAsset> assets =
                    new Gson().fromJson(json, new TypeToken<List<VodAsset>>() {}.getType());
            mExternalAssets.clear();
            // Ids restart at 1000 on every call. A skipped asset uses no id, so three assets whose
            // middle one has an unknown type become 1000 and 1001.
            int id = 1000;
            for (VodAsset asset : assets) {
                if (asset.type == null) continue;
                asset.id = id++;
                mExternalAssets.put(asset.id, asset);
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "setVodAssets error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fetches the asset's file into the cache folder (once per asset) off the UI thread, then
     * hands the local path to setSubtitleByLocalPath on the UI thread and reports the language.
     */
    public void setExternalSubtitles(final VodAsset asset) {
        Log.d(TAG, "setExternalSubtitles " + asset.language + " " + asset.url);
        new Thread(new Runnable() {
            public void run() {
                // A file already fetched for this id is reused with no new request.
                String path = mExternalAdded.get(asset.id);
                if (path == null) {
                    try {
                        // One file per id in the cache folder, such as subtitle_1000; a later
                        // fetch for the same id overwrites it.
                        File file = new File(mContext.getCacheDir(), "subtitle_" + asset.id);
                        URLConnection connection = new URL(asset.url).openConnection();
                        // 5 s to connect and 10 s per read; a timeout lands in the catch below.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = new FileOutputStream(file)) {
                            copy(in, out);
                        }
                        // Recorded only after the copy has finished, so a failed download is tried
                        // again on the next call.
                        path = file.getAbsolutePath();
                        mExternalAdded.put(asset.id, path);
                    } catch (Exception e) {
                        Log.d(TAG, "setExternalSubtitles: cannot fetch " + asset.url + ": " + e.getMessage());
                    }
                }
                final String localPath = path;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (localPath == null) {
                            // The download failed, so the listener hears that no subtitle language
                            // applies.
                            callListenerChanged(noMatchType.SUBLANG);
                            return;
                        }
                        // The file is loaded first, then the asset id becomes the current subtitle
                        // track, then the listener gets the asset's language.
                        setSubtitleByLocalPath(localPath, asset);
                        setSubTrack(asset.id);
                        if (playerListener != null) playerListener.onSubLangChanged(asset.language);
                    }
                });
            }
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The whole file as text; "" when it cannot be read.
     */
    public static String readFromFile(String path, String encoding) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole file is buffered in memory and decoded at once; an unknown charset name
            // also lands in the catch.
            return out.toString(encoding);
        } catch (Exception e) {
            Log.d(TAG, "readFromFile " + path + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Plays the last URL again from the last reported position.
     */
    public void resumePlay() {
        Log.d(TAG, "resumePlay " + mLastUrl + " at " + mLastPosition);
        // With no stored URL there is nothing to resume.
        if (mLastUrl.equals("")) return;
        play(mLastUrl, mLastPosition);
    }

    public void setAppActivated(boolean activated) {
        Log.d(TAG, "setAppActivated " + activated + ", resume " + mResumePlayOnAppActivated);
        // Deactivation, or a false flag, does nothing here.
        if (activated && mResumePlayOnAppActivated) resumePlay();
    }

    public void setResumePlayOnAppActivated(boolean resume) {
        mResumePlayOnAppActivated = resume;
    }

    /**
     * The host's own choice wins over the preferences: both are set as manual choices. A negative
     * audio index leaves audio as it is; -1 for subtitles turns them off.
     */
    public void setLanguageOverrides(int audio, int subs) {
        Log.d(TAG, "setLanguageOverrides " + audio + ", " + subs);
        if (audio >= 0) setAudioLanguage(audio, true);
        // Subtitles are always set, so the host's value replaces the current choice even when it
        // is -1.
        setSubtitleLanguage(subs, true);
    }

    public String getVMXChipID() {
        return SystemProperties.read("ro.verimatrix.chipid");
    }

    public void closeSubtitle() {
        // isManual is true, so this counts as the user's own choice.
        setSubtitleLanguage(-1, true);
    }

    /**
     * GroupPlayer's hidden flag reaches the players through onSubtitlesDisabled at the next
     * automatic choice.
     */
    public void hideSubtitle() {
    }

    /**
     * Does nothing here, like hideSubtitle.
     */
    public void showSubtitle() {
    }

    // No player here has teletext, so the teletext calls do nothing.
    public void openTeletext() {
    }

    public void closeTeletext() {
    }

    public void openTeletextPage(int page) {
    }

    public void openNextTeletextPage() {
    }

    public void openPreviousTeletextPage() {
    }

    public void openNextTeletextSubPage() {
    }

    public void openPreviousTeletextSubPage() {
    }
}
