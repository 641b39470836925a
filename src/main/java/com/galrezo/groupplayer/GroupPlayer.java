/*
 * Puts several playback engines behind one front object. OTT engines are created by class name and
 * kept in a table by name, and at most one DVB tuner engine is picked from the device model.
 * isOttPlayer decides which side each call goes to, and currPlayer is the selected OTT engine.
 * playMain chooses the side and the engine from the URL text or from a numeric channel id. Engine
 * events go to the app's GroupPlayerListener when one is set, otherwise to the native methods
 * tagged with mID when native support is on, and otherwise they are dropped. The expected order is
 * the constructor, then initPlayers, then play calls, and the context must be an Activity because
 * view work is posted to its UI thread.
 */
package com.galrezo.groupplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrezo.unifieddvbplayer.DvbMessage;
import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.LanguageData;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.SystemProperties;
import com.galrezo.unifiedplayer.UnifiedPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GroupPlayer {
    private static final String TAG = "UniqGroupPlayer";

    public static final String _AMIKO_FAKESTANDBY_UP = "3";
    public static final String _AMIKO_PRG_LIST_CHG = "4";

    /**
     * Shared view container passed to every engine's init. initPlayerViewGroup assigns it on the
     * UI thread, so it can still be null if engines are added before that runnable has run.
     */
    public PlayerViewGroup mPlayerGroup = null;

    private Context mContext;

    /**
     * Overwritten by every doesPlayerExists call with the name that was looked up.
     */
    private String playerName;

    /**
     * Name of the engine held in currPlayer. It is written only after a successful switch in
     * setCurrPlayer, and the OTT state handler compares it with ExoPlayer2 to decide whether to
     * hide the view on Stopped.
     */
    private String currPlayerName;

    /**
     * setState ignores a repeated value, so this starting value is never reported by
     * setState(PlayerState.UnknownStatus).
     */
    private volatile int mState = PlayerState.UnknownStatus;

    /**
     * The defaults describe a full 1920x1080 frame at the origin. setCurrPlayer, activateDvbPlayer
     * and the redraw nudge reapply whatever these four fields hold at that moment.
     */
    private int x = 0; // left position

    private int y = 0; // top position

    private int width = 1920; // screen width in px

    private int height = 1080; // screen height in px

    /**
     * Last position reported by the position callback of either the OTT or the DVB engine.
     */
    private int position = 0;

    /**
     * Written only by the DVB duration callback. The OTT duration callback forwards the value
     * without storing it here.
     */
    private int duration = 0;

    /**
     * App-side sink for every engine event. When it is set it takes precedence, and the native
     * callback for that event is skipped.
     */
    public GroupPlayerListener
            playerGroupListener =
            null;

    /**
     * Receives DVB state changes in addition to the regular listener. OTT state changes are never
     * sent to it.
     */
    public NpawPlayerListener nPawPlayerListener = null;

    /**
     * Selected OTT engine, taken from the players table by setCurrPlayer. Most OTT-side methods
     * call it without a null check, so they rely on a successful selection first.
     */
    private UnifiedPlayer currPlayer = null;

    private boolean isOttPlayer = true; // true while the OTT player is the active one

    /**
     * Not read or written by any method shown here.
     */
    private int currPlayerIdx = 0;

    /**
     * Identifier passed as the last argument of every native callback. It stays 100 unless the
     * three-argument constructor supplies a value.
     */
    private long mID = 100;

    /**
     * Holds only OTT engines, keyed by the name passed to addPlayer. DVB engines live solely in
     * dvbPlayer, so doesPlayerExists never finds them.
     */
    Hashtable<String, UnifiedPlayer>
            players =
            new Hashtable<String, UnifiedPlayer>();  // saving all added players

    /**
     * The single DVB engine. Each DVB addPlayer replaces it, and most DVB-facing methods below
     * return a fallback value when it is null.
     */
    private UnifiedDvbPlayer dvbPlayer = null;

    /**
     * Proxy stored by setProxy. It is applied again when playMain or play(url, startMs) has to
     * activate an inactive engine.
     */
    private String lastProxy = "";

    /**
     * When true, an event with no app listener goes to its native method. It also picks which init
     * id each DVB engine receives.
     */
    private boolean mNativeSupported = false;

    /**
     * Set only by the DVB onSupported callback in native mode, whatever value that callback
     * reports, and never cleared.
     */
    private boolean mIsDVBInitialized = false;

    /**
     * Returned by reference to engines that ask for subtitle preferences, so
     * setSubtitlePreferences changes what they see the next time they ask.
     */
    private ArrayList<LanguageData> subtitlePreferences = new ArrayList<LanguageData>();

    /**
     * Same sharing rule as the subtitle list: engines get this list object itself through
     * onAudioLanguageRequested.
     */
    private ArrayList<LanguageData> audioPreferences = new ArrayList<LanguageData>();

    /**
     * Empty, or one of the DVB engine names set by detectDVBDevices. It selects the DVB branch in
     * setSizeAndPosition and the engine-specific cases in the listeners and language getters.
     */
    public String dvbPlayerName = "";

    /**
     * Main-thread handler that runs the delayed second half of the redraw nudge in
     * activateOttPlayer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * NativePlayer, ExoPlayer2 or empty, from the system property read in the constructor. Empty
     * lets getDefaultPlayer decide by device model.
     */
    private String mDefaultPlayer = "";
    /**
     * Answered to engines through onSubtitlesDisabled. hideSubtitle sets it and showSubtitle
     * clears it, even when no engine exists.
     */
    private boolean mSubtitlesDisabled = false;

    /**
     * Narrow listener shape with position, duration and state only. The group itself delivers its
     * events through GroupPlayerListener.
     */
    public interface UniqPlayerGroupListener {
        public void onPositionUpdate(Object pos);

        public void onDurationUpdate(Object duration);

        public void onStateChanged(Object state);
    }

    /**
     * DVB-flavoured listener shape with search progress, channel lists and text messages. The
     * group's own dispatch goes through GroupPlayerListener.
     */
    public interface UniqPlayerGroupDvbListener {
        public void onPositionUpdate(Object obj);

        public void onDurationUpdate(Object duration);

        public void onSearchProgress(Object obj);

        public void onChannelListUpdate(ArrayList<Channel> list);

        public void onStateChanged(Object state);

        public void onDvbMessage(String text);
    }

    /**
     * Extra sink that the DVB state handler calls before the main listener. It is set with
     * setNpawPlayerListener.
     */
    public interface NpawPlayerListener {
        public void onStateChanged(Object state);
    }

    /**
     * Full app-side event surface. Each method mirrors one engine callback, and when this listener
     * is set the event comes here instead of going to native code.
     */
    public interface GroupPlayerListener {
        public void onPositionUpdate(Object pos);

        public void onDurationUpdate(Object duration);

        public void onStateChanged(Object state);

        public void onVideoRenditionChanged(String rendition);

        public void onError(int code, String extra);

        public void onTtxExistsStatus(boolean has);

        public void onExoPlayerInitialized(ExoPlayer player);

        public void onSearchProgress(Object o);

        public void onChannelListUpdate(ArrayList<Channel> list);

        public void onProgramAdded(String prgName, int freq, int srvcId);

        public void onStopScanFinished();

        public void onStartScanFinished();

        public void onChannelDeletionFinished();

        public void onIrdetoErrorShow(String message);

        public void onIrdetoErrorHide();

        public void onSearchTrigger(int startFreq, int endFreq, int modulation, int filter);

        public void onScanFrequencyChanged(int frequency);

        public void onNITScan(int frequency);

        public void onDvbChannelListChanged();

        public void onRebootEvent();

        public void onTuneToChannelEvent(String programId);

        public void onEpgChannelCollected(
                String channelId, String title, int number, int numberOfProgrammes);

        public void onRescanEvent();

        public void onSearch(boolean searching);

        public void onCAEvent(String data);

        public void onTimeShiftStatus(int mode);

        public void onEpgChannelDataCollected(int index, String jsonEncodedData);

        public void onMmiMessage(int code, String text);

        public void onChipIdChanged(String chipId);

        public void onDvbMessage(String text);

        public void onCheckTvListingsPermission();
    }

    /**
     * One-shot flag set by play() and consumed at the top of playMain, which then restarts the
     * current engine instead of loading a URL.
     */
    boolean continuedPlay = false;

    final Gson gson = new Gson();
    /**
     * Shared empty map returned when no engine can answer a language query. The same instance is
     * handed to every such caller, and nothing here fills it.
     */
    final Hashtable<Integer, String> mEmptyLanguages = new Hashtable<Integer, String>();

    /**
     * True only while play(url, proxy) is inside playMain. It is reset after playMain returns or
     * throws an Exception.
     */
    protected boolean isInPlay = false;


    /**
     * Leaves the context, the view group and all engines unset, with mID at 100.
     */
    public GroupPlayer() {
    }

    /**
     * Reads the default-engine property, then starts creating the view group on the UI thread. No
     * engine exists until initPlayers or addPlayer runs.
     */
    public GroupPlayer(long id, Context context, boolean nativeSupported) {
        Log.d(TAG, "constructor, NativeSupported: " + nativeSupported);

        mNativeSupported = nativeSupported;
        mID = id;
        mContext = context;

        getDefaultProperties();

        initPlayerViewGroup();
    }

    /**
     * Linear scan of the OTT table by key equality, equivalent to a key lookup. As a side effect
     * it stores the name in playerName.
     */
    public boolean doesPlayerExists(String name) {
        playerName = name;

        for (Map.Entry<String, UnifiedPlayer> pair : players.entrySet()) {
            if (pair.getKey().equals(name)) return true;
        }

        return false;
    }

    /**
     * Returns true when the engine is created or was already present, and false for an unknown
     * name or when creation or init throws. An OTT engine briefly becomes current and is left
     * deactivated behind the view stack.
     */
    public boolean addPlayer(String playerName) {
        Log.d(TAG, "addPlayer: " + playerName);

        // Only OTT names can match here. A DVB name always creates a fresh instance, which
        // replaces dvbPlayer.
        if (doesPlayerExists(playerName)) {
            Log.d(TAG, "Player already added:" + playerName);
            return true;
        }

        try {
            switch (playerName) {
                case "NativePlayer":
                case "ExoPlayer2":
                case "MediaPlayerExtended":
                case "HremotePlayer":
                    UnifiedPlayer
                            player =
                            null;  // created by class name
                    // The inner switch covers every outer case, so player is set unless forName or
                    // newInstance throws, and that exception goes to the catch below.
                    switch (playerName) {
                        case "NativePlayer":
                            player =
                                    (UnifiedPlayer)
                                            Class
                                                    .forName("com.galrezo.nativeplayer.NativePlayer")
                                                    .newInstance();
                            break;
                        case "ExoPlayer2":
                            player =
                                    (UnifiedPlayer)
                                            Class
                                                    .forName("com.galrezo.exoplayer2.ExoPlayer2")
                                                    .newInstance();
                            break;
                        case "MediaPlayerExtended":
                            player =
                                    (UnifiedPlayer)
                                            Class
                                                    .forName(
                                                            "com.galrezo.mediaplayerext.MediaPlayerExtended")
                                                    .newInstance();
                            break;
                        case "HremotePlayer":
                            player =
                                    (UnifiedPlayer)
                                            Class
                                                    .forName(
                                                            "com.galrezo.hremoteplayer.HremotePlayer")
                                                    .newInstance();
                            break;
                    }
                    // The init-in-progress flag brackets the whole setup: it is raised before init
                    // and lowered only after deactivate.
                    player.setInitInProgress(true);

                    // The engine is put in the table before init so that setCurrPlayer below can
                    // find it by name. Listeners are attached before init so events raised during
                    // init are routed.
                    players.put(playerName, player);
                    setPlayerListeners(player);

                    // ExoPlayer2 gets id 2 and every other OTT engine gets 1. All engines receive
                    // the same shared view group.
                    player.init(playerName.equals("ExoPlayer2") ? 2L : 1L, mContext, mPlayerGroup,"");
                    Log.d(
                            TAG,
                            "---------------> added player "
                                    + playerName
                                    + ", "
                                    + player
                                    + ", context "
                                    + mContext);

                    // The switch deactivates the previously current engine, activates this one and
                    // applies the stored geometry to the view group.
                    setCurrPlayer(playerName);

                    // The new engine is current when addPlayer returns, but it has been sent back
                    // and deactivated.
                    player.sendViewToBack(true);
                    player.deactivate();
                    player.setInitInProgress(false);
                    break;

                // Each DVB engine gets listeners before init, and the init id depends only on the
                // engine and on native mode: 8 with native support and 108 without for this one.
                // Every DVB engine ends deactivated and stays out of the players table.
                case "AmikoDvbPlayer":
                    dvbPlayer =
                            (UnifiedDvbPlayer)
                                    Class.forName(
                                                    "com.galrezo.amikodvbplayer.AmikoDvbPlayer")
                                            .newInstance();
                    setDvbListeners(dvbPlayer);

                    dvbPlayer.init(mNativeSupported ? 8L : 108L, mContext, mPlayerGroup);
                    dvbPlayer.deactivate();
                    break;

                // Same steps with id 7 or 107. The next engine uses the same pair of ids.
                case "SdmcVmxDvbPlayer":
                    dvbPlayer =
                            (UnifiedDvbPlayer)
                                    Class.forName(
                                                    "com.galrezo.sdmcvmxdvbplayer.SdmcVmxDvbPlayer")
                                            .newInstance();
                    setDvbListeners(dvbPlayer);

                    dvbPlayer.init(mNativeSupported ? 7L : 107L, mContext, mPlayerGroup);
                    dvbPlayer.deactivate();
                    break;

                case "SdmcIrdDvbPlayer":
                    dvbPlayer =
                            (UnifiedDvbPlayer)
                                    Class.forName(
                                                    "com.galrezo.sdmcirddvbplayer.SdmcIrdDvbPlayer")
                                            .newInstance();
                    setDvbListeners(dvbPlayer);
                    dvbPlayer.init(mNativeSupported ? 7L : 107L, mContext, mPlayerGroup);
                    dvbPlayer.deactivate();
                    break;
                // Same steps with id 6 with native support, or 106 without.
                case "SeiTifPlayer":
                    dvbPlayer = (UnifiedDvbPlayer)
                            Class.forName("com.galrezo.seitifplayer.SeiTifPlayer").newInstance();
                    setDvbListeners(dvbPlayer);
                    dvbPlayer.init(mNativeSupported ? 6L : 106L, mContext, mPlayerGroup);
                    dvbPlayer.deactivate();
                    break;

                default:
                    Log.d(TAG, "No such player: " + playerName);
                    return false;
            }
        } catch (Exception e) {
            // A failed HremotePlayer creation falls back to adding NativePlayer, but the call
            // still returns false. A false result therefore does not prove that no engine was
            // added.
            if (playerName.equals("HremotePlayer")) {
                Log.d(TAG, "HremotePlayer not build in, adding regular NativePlayer: " + e.getMessage());
                addPlayer("NativePlayer");
            } else {
                Log.e(TAG, "Error initializing player: " + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }

    /**
     * Accepts the property only when it exactly names one of the two OTT engines. Any other text
     * leaves the field empty and defers to the model check in getDefaultPlayer.
     */
    private void getDefaultProperties() {
        String defPlayer = SystemProperties.read("persist.uniqtv.player");
        switch (defPlayer) {
            case "NativePlayer":
            case "ExoPlayer2":
                mDefaultPlayer = defPlayer;
                break;
            default:
                mDefaultPlayer = "";
        }
        Log.d(TAG, "default player: " + mDefaultPlayer);
    }

    /**
     * The property value wins. Otherwise one listed model gets NativePlayer and every other device
     * gets ExoPlayer2.
     */
    private String getDefaultPlayer() {
       if (!mDefaultPlayer.equals(""))
            return mDefaultPlayer;

        switch (Build.MODEL) {
            case "AOSP on SN6B5FA_ME003_B":
                return "NativePlayer";
            default:
                return "ExoPlayer2";
        }
    }

    /**
     * Picks the engine that handles native-style URLs from Build.MODEL. For one model the choice
     * also depends on Build.TIME: builds at or after the fixed threshold get MediaPlayerExtended,
     * and older ones get NativePlayer.
     */
    private String getNativePlayer() {
        Log.d(TAG, "Model for adding native player " + Build.MODEL);
        switch (Build.MODEL) {
            case "Birlink_X4":
            case "CityNet TV":
            case "CityNet TV Google":
                return "MediaPlayerExtended";
            case "CNTV Plus Smart Box":
                if (Build.TIME >= 1761187029000L)
                    return "MediaPlayerExtended";
                Log.d(TAG, "getNativePlayer: build version too low, using NativePlayer");
                    return "NativePlayer";
            case "A131":
                return "HremotePlayer";
            default:
                return "NativePlayer";
        }
    }

    /**
     * The old engine is deactivated before the lookup. An unknown name therefore leaves currPlayer
     * null while currPlayerName still holds the previous name. On success the new engine is
     * activated and the view group takes the stored x, y, width and height.
     */
    public void setCurrPlayer(String playerName) {
        if (playerName == currPlayerName)
            return;
        Log.d(TAG, "setCurrPlayer: " + playerName);
        try {
            Log.d(TAG, "Number of players: " + players.size());

            if (currPlayer != null) {
                currPlayer.deactivate();
            }

            currPlayer = players.get(playerName);

            if (currPlayer == null) {
                Log.d(TAG, "There is no player to switch to ");
                return;
            }

            currPlayer.activate();
            mPlayerGroup.setSizeAndPosition(
                    x, y, width, height);
            currPlayerName = playerName;

            Log.d(TAG, "---------------------------> setting currPlayer " + currPlayer);
        } catch (Exception e) {
            Log.d(TAG, "player set issue: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Installs one listener per OTT engine. Events go to the app listener if it is set, otherwise
     * to the native method with mID when native support is on, and language and subtitle queries
     * are answered from this group's stored preferences.
     */
    private void setPlayerListeners(final UnifiedPlayer player) {
        player.setPlayerListener(
                new UnifiedPlayer.PlayerListener() {
                    public void onPositionUpdate(int pos) {
                        // Stored before dispatch, so the field holds the newest value even when
                        // nobody is listening.
                        position = pos;
                        if (playerGroupListener != null)
                            playerGroupListener.onPositionUpdate(pos);
                        else if (mNativeSupported) onPositionUpdateNative(pos, mID);
                    }
                    public void onDurationUpdate(int dur) {
                        Log.d(TAG, "onDurationUpdate: " + dur);
                        if (playerGroupListener != null) playerGroupListener.onDurationUpdate(dur);
                        else if (mNativeSupported) onDurationChangedNative(dur, mID);
                    }

                    @Override
                    public void onStateChanged(int state) {
                        // The check uses the current player's name, not the player raising the
                        // event. On Stopped from any player while ExoPlayer2 is current, the
                        // current player is hidden.
                        if (currPlayerName.equals("ExoPlayer2")) {
                            if (state == PlayerState.Stopped) {
                                Log.d(TAG, "Hide on state change");
                                currPlayer.hide();
                            }
                        }

                        Log.d(TAG, "ott after state: " + state);

                        // OTT state changes use onStateChangedOttNative, a separate native entry
                        // from the one used by the DVB handler and by setState.
                        if (playerGroupListener != null)
                            playerGroupListener.onStateChanged(state);
                        else if (mNativeSupported) onStateChangedOttNative(state, mID);
                    }

                    @Override
                    public void onPlayerUuidChanged(String uuid) {
                        // With an app listener the uuid is dropped; only native mode receives it.
                        if (playerGroupListener != null) { // manage by app

                        } else if (mNativeSupported) {
                            onPlayerUuidChangedNative(uuid, mID);
                        }
                    }

                    @Override
                    public void onError(int code, String extra) {
                        Log.d(TAG, "onError " + code + " extra: " + extra);
                        // Engine errors share onLocalError with the group's own error reports, so
                        // engine codes and the group's codes 2 and 8 arrive at the same sink.
                        onLocalError(code, extra);
                    }

                    @Override
                    public void onAudioLangChanged(String lang) {
                        Log.d(TAG, "onAudioLangChanged OTT lang: " + lang);
                    }

                    @Override
                    public void onSubLangChanged(String lang) {
                        Log.d(TAG, "onSubLangChanged OTT lang: " + lang);
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        // Passed straight to the view group, with no listener involved.
                        mPlayerGroup.onRenderedFirstFrame();
                    }

                    @Override
                    public void onTtxExistsStatus(boolean status) {
                        Log.d(TAG, "onTtxExistsStatus: " + status);
                        if (playerGroupListener != null)
                            playerGroupListener.onTtxExistsStatus(status);
                        else if (mNativeSupported) onTtxExistsStatusNative(status, mID);
                    }

                    @Override
                    public ArrayList<LanguageData> onSubtitleLanguageRequested() {
                        Log.d(TAG, "onSubtitleLanguageRequested");
                        return subtitlePreferences;
                    }

                    @Override
                    public ArrayList<LanguageData> onAudioLanguageRequested() {
                        Log.d(TAG, "onAudioLanguageRequested");
                        return audioPreferences;
                    }

                    @Override
                    public boolean onSubtitlesDisabled() {
                        return mSubtitlesDisabled;
                    }

                    @Override
                    public void onExoPlayerInitialized(ExoPlayer player) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onExoPlayerInitialized(player);
                        } else if (mNativeSupported) {
                            onExoPlayerInitializedNative(player, mID);
                        }
                    }

                    @Override
                    public void onVideoRenditionChanged(String rendition) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onVideoRenditionChanged(rendition);
                        } else if (mNativeSupported) {
                            onVideoRenditionChangedNative(rendition, mID);
                        }
                    }
                });
    }

    /**
     * Single route for every error: the app listener first, otherwise native code with mID,
     * otherwise the error is dropped.
     */
    private void onLocalError(int errorCode, String extra) {
        if (playerGroupListener != null) {
            playerGroupListener.onError(errorCode, extra);
        } else if (mNativeSupported) {
            onErrorNative(errorCode, extra, mID);
        }
    }

    /**
     * Same routing rule as the OTT listener, with some differences. Position, duration,
     * channel-list updates and DVB messages have no native fallback, and state changes also go to
     * nPawPlayerListener.
     */
    private void setDvbListeners(final UnifiedDvbPlayer player) {
        player.setPlayerListener(
                new UnifiedDvbPlayer.PlayerListener() {
                    public void onPositionUpdate(int pos) {
                        position = pos;
                        if (playerGroupListener != null) {
                            playerGroupListener.onPositionUpdate(pos);
                        }
                    }

                    public void onDurationUpdate(int dur) {
                        duration = dur;
                        if (playerGroupListener != null) {
                            playerGroupListener.onDurationUpdate(dur);
                        }
                    }

                    public void onSearchProgress(int percent) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onSearchProgress(percent);
                        } else if (mNativeSupported) {
                            onSearchProgressNative(percent, mID);
                        }
                    }

                    public void onChannelListUpdate(ArrayList<Channel> list) {
                        Log.d(TAG, "onChannelListUpdate received");
                        if (playerGroupListener != null) {
                            playerGroupListener.onChannelListUpdate(list);
                        }
                    }

                    @Override
                    public void onStateChanged(int state) {
                        // The extra listener is called first, whether or not the app listener is
                        // set.
                        if (nPawPlayerListener != null) {
                            nPawPlayerListener.onStateChanged(state);
                        }

                        if (playerGroupListener != null) {
                            playerGroupListener.onStateChanged(state);
                        } else if (mNativeSupported) {
                            onStateChangedNative(state, mID);
                            Log.d(TAG, "dvb after state: " + state);
                        }
                    }

                    @Override
                    public void onDvbMessage(DvbMessage msg) {
                        try {
                            // The message is serialised to JSON with a fresh Gson instance. If
                            // that throws, the app listener gets an empty string instead.
                            String data = new Gson().toJson(msg);
                            if (playerGroupListener != null)
                                playerGroupListener.onDvbMessage(data);
                        } catch (Exception e) {
                            Log.d(TAG, "Error on dvbMessage " + e.getMessage());
                            if (playerGroupListener != null) playerGroupListener.onDvbMessage("");
                        }
                    }

                    // The id argument is ignored; the native call always uses this group's mID.
                    public void onDvbChannelListChanged(long id) {
                        if (playerGroupListener != null) playerGroupListener
                                .onDvbChannelListChanged();
                        else if (mNativeSupported) onDvbChannelListChangedNative(mID);
                    }

                    public void onStopScanFinished() {
                        if (playerGroupListener != null) playerGroupListener.onStopScanFinished();
                        else if (mNativeSupported) onStopScanFinishedNative(mID);
                    }

                    public void onStartScanFinished() {
                        if (playerGroupListener != null) playerGroupListener.onStartScanFinished();
                        else if (mNativeSupported) onStartScanFinishedNative(mID);
                    }

                    public void onChannelDeletionFinished() {
                        if (playerGroupListener != null)
                            playerGroupListener.onChannelDeletionFinished();
                        else if (mNativeSupported) onChannelDeletionFinishedNative(mID);
                    }

                    @Override
                    public void onIrdetoErrorShow(String message) {
                        if (playerGroupListener != null) playerGroupListener
                                .onIrdetoErrorShow(message);
                        else if (mNativeSupported) onIrdetoErrorShowNative(message, mID);
                    }

                    @Override
                    public void onIrdetoErrorHide() {
                        if (playerGroupListener != null) playerGroupListener.onIrdetoErrorHide();
                        else if (mNativeSupported) onIrdetoErrorHideNative(mID);
                    }

                    public void onNITScan(int frequency) {
                        if (playerGroupListener != null) playerGroupListener.onNITScan(frequency);
                        else if (mNativeSupported) onNITScanNative(frequency, mID);
                    }

                    // The app listener sees only the info text, through onDvbMessage. The
                    // category, the long value and msg reach only the native side.
                    public void onOsmMessage(int category, String info, long long1, String msg) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onDvbMessage(info);
                        } else if (mNativeSupported) {
                            Log.d(TAG, "onOsmMessage: " + category + " " + info + " " + long1 + " " + msg);
                            onOsmMessageNative(category, info, long1, msg, mID);
                        }
                    }

                    public void onRebootEvent() {
                        Log.d(TAG, "onRebootEvent");
                        if (playerGroupListener != null) {
                            playerGroupListener.onRebootEvent();
                        }  else if (mNativeSupported) {
                            onRebootEventNative(mID);
                        }
                    }

                    public void onTuneToChannelEvent(String channelData) {
                        Log.d(TAG, "onTuneToChannelEvent, programId: " + channelData);
                        if (playerGroupListener != null) {
                            playerGroupListener.onTuneToChannelEvent(channelData);
                        }  else if (mNativeSupported) {
                            onTuneToChannelEventNative(channelData, mID);
                        }
                    }

                    // Marks DVB as ready in native mode only and ignores isSupported. For one DVB
                    // engine it also fires the channel-list-changed handler above, which itself
                    // routes to the app listener if one is set.
                    public void onSupported(boolean isSupported) {
                        if (mNativeSupported) {
                            mIsDVBInitialized = true;

                            if (dvbPlayerName.equals("AmikoDvbPlayer"))
                                onDvbChannelListChanged(mID);
                        }
                    }

                    @Override
                    public void onProgramAdded(String prgName, int frequency, int serviceId) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onProgramAdded(prgName, frequency, serviceId);
                        }
                        else if (mNativeSupported) {
                            onProgramAddedNative(prgName, frequency, serviceId, mID);
                        }
                    }

                    @Override
                    public void onScanFrequencyChanged(int freq) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onScanFrequencyChanged(freq);
                        }
                        else if (mNativeSupported) {
                            onScanFrequencyChangedNative(freq, mID);
                        }
                    }

                    @Override
                    public void onEpgChannelCollected(
                            String channelName, String displayNumber, int serviceId, int numProgrammes) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onEpgChannelCollected(channelName, displayNumber, serviceId, numProgrammes);
                        }
                        else if (mNativeSupported) {
                            onEpgChannelCollectedNative(channelName, displayNumber, serviceId, numProgrammes, mID);
                        }
                    }

                    @Override
                    public void onEpgChannelDataCollected(int dataType, String rawData) {
                        Log.d(TAG, "onEpgChannelDataCollected " + dataType + " " + rawData);
                        if (playerGroupListener != null) {
                            playerGroupListener.onEpgChannelDataCollected(dataType, rawData);
                        } else if (mNativeSupported) {
                            onEpgChannelDataCollectedNative(dataType, rawData, mID);
                        }
                    }

                    @Override
                    public void onMmiMessage(int code, String message) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onMmiMessage(code, message);
                        } else if (mNativeSupported) {
                            onMmiMessageNative(code, message, mID);
                        }
                    }

                    @Override
                    public void onChipIdChanged(String chipId) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onChipIdChanged(chipId);
                        } else if (mNativeSupported) {
                            onChipIdChangedNative(chipId, mID);
                        }
                    }

                    @Override
                    public void onSearchTrigger(int startFreq, int endFreq, int modulation, int filter) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onSearchTrigger(startFreq, endFreq, modulation, filter);
                        } else if (mNativeSupported) {
                            onSearchTriggerNative(startFreq, endFreq, modulation, filter, mID);
                        }
                    }

                    @Override
                    public void onRescanEvent() {
                        if (playerGroupListener != null) {
                            playerGroupListener.onRescanEvent();
                        } else if (mNativeSupported) {
                            onRescanEventNative(mID);
                        }
                    }

                    @Override
                    public void onSearch(boolean running) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onSearch(running);
                        } else if (mNativeSupported) {
                            onSearchNative(running, mID);
                        }
                    }

                    @Override
                    public void onCAEvent(String data) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onCAEvent(data);
                        } else if (mNativeSupported) {
                            onCAEventNative(data, mID);
                        }
                    }

                    @Override
                    public void onTimeShiftStatus(int status) {
                        if (playerGroupListener != null) {
                            playerGroupListener.onTimeShiftStatus(status);
                        } else if (mNativeSupported) {
                            onTimeShiftStatusNative(status, mID);
                        }
                    }

                    @Override
                    public ArrayList<LanguageData> onSubtitleLanguageRequested() {
                        Log.d(TAG, "onSubtitleLanguageRequested");
                        return subtitlePreferences;
                    }

                    @Override
                    public ArrayList<LanguageData> onAudioLanguageRequested() {
                        Log.d(TAG, "onAudioLanguageRequested");
                        return audioPreferences;
                    }

                    // DVB audio and subtitle language changes are accepted and not forwarded
                    // anywhere.
                    @Override
                    public void onAudioLangChanged(Map<Integer, String> langs) {
                    }

                    @Override
                    public void onSubLangChanged(String lang) {
                    }
                });
    }

    public void setPlayerGroupListener(GroupPlayerListener listener) {
        playerGroupListener = listener;
    }

    public void setNpawPlayerListener(NpawPlayerListener listener) {
        nPawPlayerListener = listener;
    }

    /// adds the native, ExoPlayer2 and (if detected) DVB players and selects the default one
    public void initPlayers(String extraArgs) {
        // Adds the native-style engine, then ExoPlayer2, then the model's DVB engine if there is
        // one. Each OTT add makes itself current in turn, so the default engine is chosen only
        // after all adds.
        Log.d(TAG, "initPlayers");
        Log.d(TAG, "-------------- build model " + Build.MODEL);

        String nPlayer = getNativePlayer();
        addPlayer(nPlayer);

        addPlayer("ExoPlayer2");

        // isDVB runs model detection again and fills dvbPlayerName, which the add call then uses.
        if (isDVB())
            addPlayer(dvbPlayerName);

        setCurrPlayer(getDefaultPlayer());

        ((Activity) mContext)
                .runOnUiThread(
                        new Runnable() {
                            public void run() {
                                // Layout repositioning is posted to the UI thread after the
                                // engines exist, and it reads the view group when the runnable
                                // runs.
                                mPlayerGroup.repositionQtLayout(getMainLayout());
                            }
                        });
    }

    /**
     * Creates the view group once. runOnUiThread runs the body at once on the UI thread; from
     * another thread, mPlayerGroup stays null until the UI thread gets to it.
     */
    private void initPlayerViewGroup() {
        Log.d(TAG, "initPlayerViewGroup");

        if (mPlayerGroup == null) {
            ((Activity) mContext)
                    .runOnUiThread(
                            new Runnable() {
                                public void run() {

                                    FrameLayout main = getMainLayout();

                                    mPlayerGroup = PlayerViewGroup.getPlayerViewGroup(main, mContext);
                                    mPlayerGroup.repositionQtLayout(main);
                                }
                            });
        }
    }

    /**
     * Stores the rectangle first so later engine switches reuse it. It then applies the rectangle
     * to the view group, and also to the DVB engine when one of the known DVB names is set. For
     * any other dvbPlayerName only the fields change.
     */
    public void setSizeAndPosition(int posX, int posY, int w, int h) {
        Log.d(TAG, "setSizeAndPosition " + posX + " " + posY + " " + w + " " + h);
        x = posX;
        y = posY;
        width = w;
        height = h;

        switch (dvbPlayerName) {
            case "SdmcIrdDvbPlayer":
            case "SdmcVmxDvbPlayer":
            case "AmikoDvbPlayer":
            case "SeiTifPlayer":
                mPlayerGroup.setSizeAndPosition(x, y, width, height);
                if (dvbPlayer != null) dvbPlayer.setSizeAndPosition(x, y, width, height);
                break;
            case "":    // OTT only player
                mPlayerGroup.setSizeAndPosition(x, y, width, height);
                break;
        }
    }

    /**
     * The flag flips before the engine call, so if deactivate throws, the group already counts as
     * being on the DVB side.
     */
    private void deactivateOttPlayer() {
        isOttPlayer = false;
        currPlayer.deactivate();
    }

    /**
     * The DVB engine gets the stored rectangle directly rather than through the view group.
     */
    private void activateDvbPlayer() {
        dvbPlayer.activate();
        dvbPlayer.setSizeAndPosition(x, y, width, height);
    }

    private void deactivateDvbPlayer() {
        // For this DVB engine the shared view group is shown again before the engine goes
        // inactive.
        if (dvbPlayerName.equals("AmikoDvbPlayer"))
            mPlayerGroup.show();
        dvbPlayer.deactivate();
        isOttPlayer = true;
    }

    /**
     * Activates the engine, shifts the view by one pixel, and shifts it back one millisecond later
     * on the main thread. The restore reads x and y when it runs: with x at 0 the first step sets
     * 1 and the restore sets 0. A geometry change made between the two steps is shifted by minus
     * one instead.
     */
    private void activateOttPlayer() {
        try {
            currPlayer.activate();

            // nudge the layout by one pixel and back so the view is redrawn
            setSizeAndPosition(x + 1, y + 1, width, height);
            mHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            setSizeAndPosition(x - 1, y - 1, width, height);
                        }
                    },
                    1);
        } catch (Exception e) {
            Log.d(TAG, "Error activating player " + e.getMessage());
            e.printStackTrace();
        }
    }

    // switches between the OTT player and the DVB player
    public void toggleDVBOTTPlayer() {
        // Does nothing without a DVB engine. On the switch to DVB the app listener hears
        // onStopScanFinished, or native mode gets onDvbPlayerActivatedNative. The switch back to
        // OTT sends no event.
        Log.d(TAG, "toggleDVBOTTPlayer");
        if (dvbPlayer == null)
            return;

        try {
            if (isOttPlayer) { // switch to Dvb player
                deactivateOttPlayer();
                activateDvbPlayer();

                if (playerGroupListener != null){
                    playerGroupListener.onStopScanFinished();
                } else if (mNativeSupported) {
                    onDvbPlayerActivatedNative(mID);
                }

            } else { // switch from Dvb to ott player

                deactivateDvbPlayer();

                activateOttPlayer();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error at " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resume path. The flag makes playMain restart the current engine, so the two strings passed
     * here are only logged. Because the call goes through play(url, proxy), isInPlay is set while
     * it runs.
     */
    public void play() {
        continuedPlay = true;
        play("continued", "play");
    }

    // play via channel number dvb
    public void play(int channelID) {
        // The number goes through the same path as a URL; playMain parses it back and routes it to
        // DVB.
        playMain(Integer.toString(channelID), "");
    }

    /**
     * Unlike play(url, proxy), this overload leaves isInPlay untouched and lets exceptions from
     * playMain reach the caller.
     */
    public void play(String url) {
        playMain(url, "");
    }

    public void play(String url, String proxy) {
        isInPlay = true;

        try {
            playMain(url, proxy);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        isInPlay = false;
    }

    private String normalizeAndSelectPlayerByUrl(String url) {
        Log.d(TAG, "---------------------> adding native player " + getNativePlayer());
        String player = "";
        if (url.contains("nativeplayer://") || url.contains("vwch:hls") || url.contains("vstb:") || url.contains("dclr:")) {
            player = getNativePlayer();
            // replace removes every occurrence of the marker, not just a leading one. The other
            // native markers stay in the URL.
            url = url.replace("nativeplayer://", "");
        } else if (url.contains("vmxplayer://")) {
            player = "VmxPlayer";
            url = url.replace("vmxplayer://", "");
        } else if (url.contains("exoplayer2://")) {
            player = "ExoPlayer2";
            url = url.replace("exoplayer2://", "");
        } else if (url.startsWith("rtp://") && Build.MODEL.equals("s7xx")) {
            player = "ExoPlayer2";
        } else if (url.contains("http://") || url.contains("https://") || url.contains("udp://") || url.contains("rtp://") || url.contains("rtsp://")) {
            player = getDefaultPlayer();
        } else {
            Log.d(TAG, "Unknown player uri " + url);
            return url;
        }

        // switch from dvb to ottplayer if not
        if (!isOttPlayer) toggleDVBOTTPlayer();

        // switch player if needed
        if (currPlayerName != player) setCurrPlayer(player);

        return url;
    }

    // analyzes the url, selects the matching player of the group and starts playback
    public void playMain(String url, String proxy) {
        // Trimmed first, so a blank string such as three spaces becomes empty and fails the check
        // below with error 2.
        url = url.trim();

        Log.d(TAG, "Playing url: " + url + ", proxy: " + proxy);

        // Resume path set by play(). It moves back to OTT if DVB is active and restarts the
        // current engine, and any Exception is reported as error 8. The URL is not examined.
        if (continuedPlay) {
            continuedPlay = false;
            try {
                if (!isOttPlayer) toggleDVBOTTPlayer();
                currPlayer.play();
            } catch (Exception e) {
                Log.d(TAG, "Error at OTT play: " + e.getMessage());
                onLocalError(8, e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // null or empty
        if (url == null || url.equals("")) {
            Log.d(TAG, "Trying to play EMPTY url!");
            onLocalError(2, "Trying to play EMPTY url");
            return;
        }

        // Any text that Integer.parseInt accepts, such as 42 or -3, counts as a DVB channel id.
        // Text such as 42.0 or 1e3 fails to parse and stays a URL.
        Integer channelID = null;
        try {
            channelID = Integer.parseInt(url);
        } catch (NumberFormatException e) { }

        if (url.contains("dvb://") || channelID != null) {    // go to dvb player
            if (isOttPlayer) {

                if (dvbPlayer == null) {
                    Log.d(TAG, "Trying to play dvb url and DVB player is not enabled: " + url);
                    onLocalError(2, "Trying to play dvb url and DVB player is not enabled");
                    return;
                }
                toggleDVBOTTPlayer();
            }

            // Also activates an engine that is inactive even though no toggle happened.
            if (!dvbPlayer.isActive) {
                dvbPlayer.activate();
            }

            try {
                // The initial state is reported after the toggle, so it goes to the DVB engine
                // that will play.
                initPlayState();

                // play via url dvb
                if (channelID == null) {
                    String dvbParams = url.replace("dvb://", "");
                    dvbPlayer.play(dvbParams);
                } else dvbPlayer.play(channelID);   // play via id number

            } catch (Exception e) {
                Log.d(TAG, "Error at DVB play: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // May toggle back to OTT and switch engines before the current engine is used below.
            String nurl = normalizeAndSelectPlayerByUrl(url);

            try {
                Log.d(TAG, "Current player " + currPlayer + " nurl: " + nurl + ", url: " + url + ", proxy: " + proxy);

                // An inactive engine gets the last stored proxy again after activation, before the
                // proxy argument is passed along with play.
                if (!currPlayer.isActive) {
                    currPlayer.activate();
                    setProxy(lastProxy);
                }

                initPlayState();
                currPlayer.play(nurl, proxy);
            } catch (Exception e) {
                Log.d(TAG, "Error at OTT play: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Start-at-position play, on the OTT side only. initPlayState runs before the engine is
     * selected from the URL, so the initial state goes to the engine that was current before any
     * switch. The URL is not trimmed or checked for emptiness here.
     */
    public void play(String url, int startMs) {
        Log.d(TAG,"Play from position " + url + ", position: " + startMs);

        if (!isOttPlayer) {
            toggleDVBOTTPlayer();
        }

        initPlayState();

        url = normalizeAndSelectPlayerByUrl(url);
        if (!currPlayer.isActive) {
            currPlayer.activate();
            setProxy(lastProxy);
        }
        Log.d(TAG, "seek group player play from position " + startMs + " for url " + url);
        currPlayer.play(url, startMs);
    }

    /**
     * Ignored while no engine is current. Otherwise the proxy is remembered, so a later activation
     * in the play paths applies it again.
     */
    public void setProxy(String proxy) {
        Log.d(TAG, "setProxy");
        if (currPlayer == null) return;

        lastProxy = proxy; // save until switching player
        currPlayer.setProxy(proxy);
    }

    public void setForceBitrateQuality(String quality) {
        Log.d(TAG, "setForceBitrateQuality " + quality);
        currPlayer.setForceBitrateQuality(quality);
    }

    public void setMaxVideoBitrate(int quality) {
        Log.d(TAG, "setMaxVideoBitrate " + quality);
        currPlayer.setMaxVideoBitrate(quality);
    }

    /**
     * The search runs on a new thread, so the caller returns at once. The parameters are final so
     * that the thread can capture them.
     */
    public void startDvbtSearch(
            final int startFrequency,
            final int endFrequency,
            final int programEncryptionFilter,
            final int programTypeFilter,
            final int dvbRegion) {

        Log.d(
                TAG,
                "StartDvbtSearch startFrequency: "
                        + startFrequency
                        + " , endFrequency: "
                        + endFrequency
                        + "\n , programEncryptionFilter: "
                        + programEncryptionFilter
                        + "\n , programTypeFilter: "
                        + programTypeFilter
                        + "\n , dvbRegion: "
                        + dvbRegion);

        if (dvbPlayer != null) {
            new Thread() {
                @Override
                public void run() {
                    dvbPlayer.startDvbtSearch(
                            startFrequency,
                            endFrequency,
                            programEncryptionFilter,
                            programTypeFilter,
                            dvbRegion);
                }
            }.start();
        }
    }

    /**
     * Also runs on a new thread, so the stop request may reach the engine after this method has
     * returned.
     */
    public void stopSearch() {
        if (dvbPlayer != null) {
            new Thread() {
                @Override
                public void run() {
                    dvbPlayer.stopSearch();
                }
            }.start();
        }
    }

    public void startDvbcSearch(int frequency, int symbolRate, int l, String s) {
        Log.d(TAG, "startDvbcSearch NOT implemented");
    }


    public void startDvbcNitSearch(int i, int i2, String s) {
        Log.d(TAG, "startDvbcNitSearch NOT implemented");
    }

    public void deleteChannels() {
        Log.d(TAG, "deleteChannels NOT implemented");
    }

    public void deleteAllPrograms() {
        Log.d(TAG, "deleteAllPrograms");
        if (dvbPlayer == null) return;
        dvbPlayer.deleteAllPrograms();
    }

    /**
     * Routes by the active side; on the OTT side a missing engine makes this a no-op.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (isOttPlayer) {
            if (currPlayer == null) return;
            currPlayer.stop();
        } else {
            dvbPlayer.stop();
        }
    }

    /**
     * This overload calls the engine on the caller's thread, unlike the five-argument search.
     */
    public void startDvbtSearch(int frequency, int bandwidth) {
        Log.d(TAG, "StartDvbtSearch " + frequency + ", " + bandwidth);
        if (dvbPlayer == null) return;
        dvbPlayer.startDvbtSearch(frequency, bandwidth);
    }

    /**
     * Each call without a DVB engine returns a fresh empty table.
     */
    public Map<Integer, String> getProgramList() {
        if (dvbPlayer == null) return new Hashtable<Integer, String>();
        return dvbPlayer.getProgramList();
    }

    public String getChannelList() {
        // Without a DVB engine the result is the text of an empty JSON array.
        if (dvbPlayer == null) return "[]";
        return dvbPlayer.getChannelList();
    }

    public void setAllDvbChannelIds(String ids) {
        Log.d(TAG, "setAllDvbChanIds");
        if (dvbPlayer == null) return;
        dvbPlayer.setAllDvbChannelIds(ids);
    }

    public void setEpgNotifyChannels(String names) {
        Log.d(TAG, "setEpgNotifyChannels");
        if (dvbPlayer == null) return;
        dvbPlayer.setEpgNotifyChannels(names);
    }

    public void setTranslations(String translations) {
        Log.d(TAG, "setTranslations " + translations);
        if (dvbPlayer == null) return;
        dvbPlayer.setTranslations(translations);
    }

    public String readFromFile(String s, String s2) {
        return "";
    }

    public void writeToFile(String s, String s2) {
    }

    public int getFrequency() {
        if (dvbPlayer == null) return 0;
        return dvbPlayer.getFrequency();
    }

    /**
     * Asks the active side. On the OTT side the guard checks currPlayerName rather than
     * currPlayer. The fallback is the shared mEmptyLanguages instance.
     */
    public Map<Integer, String> getAudioLanguages() {
        Log.d(TAG, "getAudioLanguages");
        if (isOttPlayer) {
            if (currPlayerName == null) return mEmptyLanguages;
            return currPlayer.getAudioLanguages();
        } else {
            if (dvbPlayer == null) return mEmptyLanguages;
            return dvbPlayer.getAudioLanguages();
        }
    }

    public Map<Integer, String> getSubtitleLanguages() {
        Log.d(TAG, "getSubtitleLanguages");
        if (isOttPlayer) {
            if (currPlayerName == null) return mEmptyLanguages;
            return currPlayer.getSubtitleLanguages();
        } else {
            // Empty without a DVB engine, with no DVB name, and always for one named DVB engine.
            if (dvbPlayer == null || dvbPlayerName.equals("") || dvbPlayerName.equals("AmikoDvbPlayer")) return mEmptyLanguages;
            return dvbPlayer.getSubtitleLanguages();
        }
    }

    /**
     * Without a DVB engine the chip id comes from the current OTT engine instead.
     */
    public String getChipId() { // for vmx
        if (dvbPlayer == null) return currPlayer.getVMXChipID();
        return dvbPlayer.getChipId();
    }

    public void epgRecollect() {
        if (dvbPlayer == null) return;
        dvbPlayer.epgRecollect();
    }

    public void setPanelDisplay(String text) {
        // Applied only while DVB is the active side.
        if (isOttPlayer) return;
        if (dvbPlayer == null) return;
        dvbPlayer.setPanelDisplay(text);
    }

    public void startTimeShift() {
        if (dvbPlayer == null) return;
        dvbPlayer.startTimeShift();
    }

    public void stopTimeShift() {
        if (dvbPlayer == null) return;
        dvbPlayer.stopTimeShift();
    }

    public boolean isTimeShiftStarted() {
        if (dvbPlayer == null) return false;
        return dvbPlayer.isTimeShiftStarted();
    }

    public void fastForward() {
        if (dvbPlayer == null) return;
        dvbPlayer.fastForward();
    }

    public void backForward() {
        if (dvbPlayer == null) return;
        dvbPlayer.backForward();
    }

    public void setEpgCollect(boolean enable) {
        if (dvbPlayer == null) return;
        Log.d(TAG, "setEpgCollect");
        dvbPlayer.setEpgCollect(enable);
    }

    public void setNITEnabled(boolean enabled) {
        if (dvbPlayer == null) return;
        dvbPlayer.setNITEnabled(enabled);
    }

    public void setPATEnabled(boolean enabled) {
        if (dvbPlayer == null) return;
        dvbPlayer.setPATEnabled(enabled);
    }

    public String getCAInfo() {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getCAInfo();
    }

    /**
     * Acts only on the DVB engine. The boolean overload below acts on the current OTT engine and
     * then repositions the layout.
     */
    public void sendViewToBack() {
        Log.d(TAG, "sendViewToBack");
        if (dvbPlayer == null) return;
        dvbPlayer.sendViewToBack();
    }

    public void sendViewToBack(boolean back) {
        Log.d(TAG, "sendViewToBack " + back);
        currPlayer.sendViewToBack(back);

        mPlayerGroup.repositionQtLayout(getMainLayout());
    }

    /**
     * The flag is cleared even when no engine exists, so engines that ask later see subtitles as
     * enabled. On the OTT side with currPlayer null, the else branch still reaches the DVB engine
     * if there is one.
     */
    public void showSubtitle() {
        mSubtitlesDisabled = false;
        Log.d(TAG, "showSubtitle");
        if (isOttPlayer && currPlayer != null) {
            currPlayer.showSubtitle();
        } else if (dvbPlayer != null) {
            dvbPlayer.showSubtitle();
        }
    }

    public String getLoaderStatus() {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getLoaderStatus();
    }

    public String getClientStatus() {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getClientStatus();
    }

    public String getProductStatus() {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getProductStatus();
    }

    public String getServiceStatus() {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getServiceStatus();
    }

    public void createSurfaceView(String name) {
    }

    /**
     * Mirrors showSubtitle: the flag is set first, and the same fallback to the DVB engine
     * applies.
     */
    public void hideSubtitle() {
        Log.d(TAG, "hideSubtitle");
        mSubtitlesDisabled = true;
        if (isOttPlayer && currPlayer != null) {
            currPlayer.hideSubtitle();
        } else if (dvbPlayer != null) {
            dvbPlayer.hideSubtitle();
        }
    }

    public String getEpgPath() {
        Log.d(TAG, "getEpgPath");
        if (dvbPlayer == null) return "";
        return dvbPlayer.getEpgPath();
    }

    public String getEpgForDay(int day, String channelName) {
        if (dvbPlayer == null) return "";
        return dvbPlayer.getEpgForDay(day, channelName);
    }

    public void testOSD(int someAmikoParam) {
        if (dvbPlayer == null) return;
        dvbPlayer.testOSD(someAmikoParam);
    }

    // notify all ui of changes
    public void setState(int state) {
        // A repeated state is ignored, so a first setState(128) reports nothing. A change reaches
        // the app listener and native mode as the state itself.
        Log.d(TAG, "GP setState:" + state);
        if (mState == state) return;

        mState = state;
        if (playerGroupListener != null) {
            playerGroupListener.onStateChanged(mState);
        } else if (mNativeSupported) {
            onStateChangedNative(mState, mID);
        }
    }

    /**
     * Only logs; engines are activated through setAppActivated and the play paths.
     */
    public void activate() {
        Log.d(TAG, "activate");
    }

    public void deactivate() {
        Log.d(TAG, "deactivate");
    }

    public int getCurrentProgramType() {
        Log.d(TAG, "getCurrentProgramType");
        if (dvbPlayer == null) return -1;
        return dvbPlayer.getCurrentProgramType();
    }

    public void setInfo(String text) {
        Log.d(TAG, "setInfo: " + text);
        if (dvbPlayer == null) return;
        dvbPlayer.setInfo(text);
    }

    /**
     * Resumes whichever side is active; on the DVB side a missing engine makes this a no-op.
     */
    public void resumePlay() {
        Log.d(TAG, "resumePlay");
        if (isOttPlayer){
            currPlayer.resumePlay();
        } else {
            if (dvbPlayer == null) return;

            dvbPlayer.resumePlay();
        }
    }

    /**
     * Activation touches only the active side and, on the OTT side, requests audio focus first.
     * Deactivation stops both sides. Both engines are then told the app state, and the layout is
     * repositioned only when activating with isSwitch.
     */
    public void setAppActivated(boolean activated, boolean isSwitch) {
        if (activated) {
            if (!isOttPlayer) {
                dvbPlayer.activate();
            } else {
                reqAudioFocus();
                currPlayer.activate();
            }
        } else {
            currPlayer.deactivate();

            if (dvbPlayer != null) {
                dvbPlayer.deactivate();
            }
        }

        currPlayer.setAppActivated(activated);
        if (dvbPlayer != null) dvbPlayer.setAppActivated(activated);

        if (activated && isSwitch) {
            mPlayerGroup.repositionQtLayout(getMainLayout());
        }
    }

    /**
     * Content frame of the Activity window. mContext must be an Activity, or the cast throws
     * ClassCastException.
     */
    private FrameLayout getMainLayout() {
        return ((Activity) mContext)
                        .getWindow()
                        .getDecorView()
                        .getRootView()
                        .findViewById(android.R.id.content);
    }


    /**
     * The setting is passed to both engines, not only to the active one.
     */
    public void setResumePlayOnAppActivated(boolean resume) {
        currPlayer.setResumePlayOnAppActivated(resume);
        if (dvbPlayer != null) dvbPlayer.setResumePlayOnAppActivated(resume);
    }

    /**
     * The layout change is posted to the UI thread, where the view group removes the layout and
     * adds it back using the toFront flag.
     */
    public void repositionWebViewToFront(boolean toFront) {
        Log.d(TAG, "repositionWebViewToFront: " + toFront);

        ((Activity) mContext)
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                mPlayerGroup.removeAndAddQtLayout(getMainLayout(), toFront);
                            }
                        });
    }

    /**
     * Ignored while DVB is active.
     */
    public void setBroadpeakSessionEnabled(boolean enabled) {
        if (isOttPlayer) {
            Log.d(TAG, "setBroadpeakSessionEnabled: " + enabled);
            currPlayer.setBroadpeakSessionEnabled(enabled);
        }
    }

    /**
     * Returns false while DVB is active; otherwise it returns the engine's answer.
     */
    public boolean setVodAssets(String assets) {
        if (isOttPlayer) {
            Log.d(TAG, "setVodAssets");
            return currPlayer.setVodAssets(assets);
        }
        return false;
    }

    /**
     * Focus changes are only logged; playback is not paused or lowered here.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "Audio focus changed: " + focusChange);
                }
            };

    /**
     * Called only on the OTT path of setAppActivated. Below API 26 nothing is requested.
     */
    private void reqAudioFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Each call requests focus again for the same listener, and the result is only logged.
        int result =
                am.requestAudioFocus(
                        audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus
                        AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "Audio focus request fail");
        } else {
            Log.d(TAG, "Audio focus request success");
        }
    }

    /**
     * Inserts val, lower-cased, as the first element of a flat JSON string array by text edits,
     * without parsing. Example: val EN with ["fr","de"] gives ["en", "fr","de"]. An empty or null
     * val returns the list unchanged, and [] or [""] becomes ["en"].
     */
    public String prependOnJsonList(String jsonList, String val) {
        if (val == null || val.equals("")) {
            return jsonList;
        }

        val = val.toLowerCase();
        try {
            // The check includes the closing quote, so with val en the list ["eng"] is not a
            // match, while a list starting with "en" is returned unchanged.
            if (jsonList.startsWith("[\"" + val + "\"")) {
                return jsonList;
            }

            if (jsonList.equals("[]") || jsonList.equals("[\"\"]")) {
                jsonList = "[\"" + val + "\"]";
            } else {
                // Every occurrence of the bracket-quote pair gets the value inserted; in a flat
                // list that is only the first element. A later duplicate is kept, so ["fr","en"]
                // with en becomes ["en", "fr","en"].
                jsonList = jsonList.replace("[\"", "[\"" + val + "\", \"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonList;
    }

    /**
     * Returns -1 when DVB is active without an engine; otherwise it returns the active engine's
     * value.
     */
    public int getCurrentAudioLanguage() {
        int lang = -1;

        if (isOttPlayer) {
            lang = currPlayer.getCurrentAudioLanguage();
        } else {
            if (dvbPlayer != null) {
                lang = dvbPlayer.getCurrentAudioLanguage();
            }
        }

        Log.d(TAG, "getCurrentAudioLanguage " + lang);

        return lang;
    }

    public int getCurrentSubtitleLanguage() {
        int lang = -1;
        if (isOttPlayer) {
            lang = currPlayer.getCurrentSubtitleLanguage();
        } else {
            if (dvbPlayer != null)
                lang = dvbPlayer.getCurrentSubtitleLanguage();
        }

        Log.d(TAG, "getCurrentSubtitleLanguage " + lang);

        return lang;
    }

    /**
     * Sent to the active side only. With DVB active and no engine, the request is logged and
     * dropped.
     */
    public void setAudioLanguage(int lang) {
        Log.d(TAG, "setAudioLanguage: " + lang);

        if (isOttPlayer) {
            currPlayer.setAudioLanguage(lang, true);
        } else {
            if (dvbPlayer != null) {
                dvbPlayer.setAudioLanguage(lang, true);
            } else {
                Log.d(TAG, "setAudioLanguage: no supported players");
            }
        }
    }

    public void setAudioLanguageByUid(String id) {
        Log.d(TAG, "setAudioLanguageByUid: " + id);

        if (isOttPlayer) {
            currPlayer.setAudioLanguageByUid(id);
        } else {
            if (dvbPlayer != null)
               dvbPlayer.setAudioLanguageByUid(id);
        }
    }

    public void setSubtitleLanguage(int lang) {
        Log.d(TAG, "setSubtitleLanguage " + lang);
        if (isOttPlayer) {
            currPlayer.setSubtitleLanguage(lang, true);
        } else {
            if (dvbPlayer != null) {
                dvbPlayer.setSubtitleLanguage(lang, true);
            } else {
                Log.d(TAG, "setSubtitleLanguage: no supported players");
            }
        }
    }

    public void autoSetAudio() {
        if (isOttPlayer) {
            currPlayer.autoSetAudio();
        } else {
            if (dvbPlayer != null) dvbPlayer.autoSetAudio();
        }
    }

    public void autoSetSubtitles() {
        if (isOttPlayer) {
            currPlayer.autoSetSubtitles();
        } else {
            if (dvbPlayer != null) dvbPlayer.autoSetSubtitles();
        }
    }

    /**
     * Clears the list first, so null or unparsable input leaves it empty. Parsed entries go into
     * the existing list object, which engines read through onSubtitleLanguageRequested. A JSON
     * null literal parses to null, and its size() call throws into the catch, which also leaves
     * the list empty.
     */
    public void setSubtitlePreferences(String jsonList) {
        Log.d(TAG, "setSubtitlePreferences " + jsonList);

        subtitlePreferences.clear();
        if (jsonList == null) return;

        try {
            Type listType = new TypeToken<List<LanguageData>>() {}.getType();
            final List<LanguageData> languages = new Gson().fromJson(jsonList, listType);

            for (int i = 0; i < languages.size(); i++) {
                subtitlePreferences.add(languages.get(i));
            }
        } catch (Exception e) {
            Log.d(TAG, "setSubtitlePreferences Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same steps as setSubtitlePreferences, applied to the audio list that engines read through
     * onAudioLanguageRequested.
     */
    public void setAudioPreferences(String jsonList) {
        Log.d(TAG, "setAudioPreferences " + jsonList);
        Log.d(TAG, "dgb clear old audio prefs");
        audioPreferences.clear();
        if (jsonList == null) return;

        try {
            Type listType = new TypeToken<List<LanguageData>>() {}.getType();
            final List<LanguageData> languages = new Gson().fromJson(jsonList, listType);

            for (int i = 0; i < languages.size(); i++) {
                audioPreferences.add(languages.get(i));

            }
        } catch (Exception e) {
            Log.d(TAG, "setAudioPreferences Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The overrides go only to the active side, so the inactive engine keeps its previous values.
     */
    public void setLanguageOverrides(int audio, int subs) {
        if (isOttPlayer) {
            currPlayer.setLanguageOverrides(audio, subs);
        } else {
            if (dvbPlayer != null) dvbPlayer.setLanguageOverrides(audio, subs);
        }
    }

    /**
     * Returns 0 while DVB is active, because position is only asked of OTT engines.
     */
    public int getCurrentPosition() {
        if (isOttPlayer) {
            Log.d(TAG, "getCurrentPosition");
            return currPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Seeking and pausing reach only the OTT engine; with DVB active both are silently ignored.
     */
    public void seekTo(int msec) {
        if (isOttPlayer) {
            Log.d(TAG, "seekTo " + msec);
            currPlayer.seekTo(msec);
        }
    }

    public void pause() {
        if (isOttPlayer) {
            Log.d(TAG, "pause");
            currPlayer.pause();
        }
    }

    public void setAppActiveInactive() {
        Log.d(TAG, "Using empty function setAppActiveInactive");
    }

    /**
     * Replaces the context used by later calls. getMainLayout and the UI-thread posts cast it to
     * Activity.
     */
    public void addContext(Context context) {
        Log.d(TAG, "addContext");
        mContext = context;
    }


    /**
     * Maps Build.MODEL to one of four DVB engine names, or to empty for any unlisted model.
     * dvbPlayerName is overwritten on every call.
     */
    private void detectDVBDevices() {
        Log.d(TAG, "detectDVBDevices: Build.MODEL=" + Build.MODEL);
        try {
            switch (Build.MODEL) {
                case "p230":
                case "p230_1G":
                case "p230_2G":
                    Log.d(TAG, "detectDVBDevices: Found Amiko DVB device");
                    dvbPlayerName = "AmikoDvbPlayer";
                    break;
                case "OrbitMall":
                case "DV8330-T2":
                case "franklin":
                case "DV9157-T2":
                case "DV8529-T2+S2":
                    Log.d(TAG, "detectDVBDevices: Found SDMC Verimatrix DVB device");
                    dvbPlayerName = "SdmcVmxDvbPlayer";
                    break;
                case "4K Android Hybrid":
                    Log.d(TAG, "detectDVBDevices: Found SDMC Irdeto DVB device");
                    dvbPlayerName = "SdmcIrdDvbPlayer";
                    break;
                case "OrbitBox":
                    Log.d(TAG, "detectDVBDevices: Found SEI Robotics device");
                    dvbPlayerName = "SeiTifPlayer";
                    break;
                default:
                    dvbPlayerName = "";
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "error: loading hardware support library: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Detects again on each call, so it resets dvbPlayerName from the model even if the public
     * field was set elsewhere.
     */
    public boolean isDVB() {
        Log.d(TAG, "isDVB");
        detectDVBDevices();
        if (!dvbPlayerName.equals("")) {
            Log.d(TAG, "isDVB: DVB player found: " + dvbPlayerName);
            return true;
        }

        Log.d(TAG, "isDVB: No DVB device found");
        return false;
    }

    public String getDvbPlayerName() {
        return dvbPlayerName;
    }

    /**
     * Reports the flag set by the DVB onSupported callback. Outside native mode it stays false.
     */
    public boolean isDVBReady() {
        Log.d(TAG, "isDVBReady " + mIsDVBInitialized);
        return mIsDVBInitialized;
    }

    /**
     * True after a switch to DVB, because only that switch clears isOttPlayer.
     */
    public boolean isDVBActive() {
        return !isOttPlayer;
    }

    public List<String> getDvbtRegions() {
        if (dvbPlayer == null) return new ArrayList<>();
        return dvbPlayer.getDvbtRegions();
    }

    public boolean setDvbtRegion(int region) {
        if (dvbPlayer == null) return false;
        return dvbPlayer.setDvbtRegion(region);
    }

    public String getDvbtFrequencyRange(int region) {
        // Without a DVB engine the result is -1 as text.
        if (dvbPlayer == null) return "-1";
        return dvbPlayer.getDvbtFrequencyRange(region);
    }

    public List<String> getSatInfoList() {
        Log.d(TAG, "getSatInfoList");
        if (dvbPlayer != null) {
            return dvbPlayer.getSatInfoList();
        } else {
            // Shared empty list constant from UnifiedDvbPlayer.
            return UnifiedDvbPlayer.emptyListString;
        }
    }

    public boolean deleteSatellite(int index) {
        Log.d(TAG, "deleteSatellite");
        if (dvbPlayer != null) {
            return dvbPlayer.deleteSatellite(index);
        } else {
            return false;
        }
    }

    public boolean addSatellite(String name, int position, float longitude, int band) {
        Log.d(TAG, "addSatellite");
        if (dvbPlayer != null) {
            return dvbPlayer.addSatellite(name, position, longitude, band);
        } else {
            return false;
        }
    }

    public boolean deleteTransponder(int satIndex, int index) {
        Log.d(TAG, "deleteSatellite");
        if (dvbPlayer != null) {
            return dvbPlayer.deleteTransponder(satIndex, index);
        } else {
            return false;
        }
    }

    public boolean editSatellite(int index, String name, int position, float longitude, int band) {
        Log.d(TAG, "editSatellite");
        if (dvbPlayer != null) {
            return dvbPlayer.editSatellite(index, name, position, longitude, band);
        } else {
            return false;
        }
    }

    public boolean addTransponder(int satIndex, int frequency, int symbolRate, int polarization) {
        Log.d(TAG, "addTransponder");
        if (dvbPlayer != null) {
            return dvbPlayer.addTransponder(satIndex, frequency, symbolRate, polarization);
        } else {
            return false;
        }
    }
    public boolean editTransponder(int satIndex, int index, int frequency, int symbolRate, int polarization) {
        Log.d(TAG, "editTransponder");
        if (dvbPlayer != null) {
            return dvbPlayer.editTransponder(satIndex, index, frequency, symbolRate, polarization);
        } else {
            return false;
        }
    }

    public void startDvbsSearch(int[] channelIds, int dvbsSearchMode, int t2sMode) {
        Log.d(TAG, "startDvbsSearch " + dvbsSearchMode + " " + t2sMode);
        if (dvbPlayer != null) {
            dvbPlayer.startDvbsSearch(channelIds, dvbsSearchMode, t2sMode);
        }
    }

    public void startPredefinedDvbsSearch(int a, int b, String c) {
        Log.d(TAG, "startPredefinedDvbsSearch");
        if (dvbPlayer != null) {
            dvbPlayer.startPredefinedDvbsSearch(a, b, c);
        }
    }

    public boolean setAntennaConfig(int antsType, int antsCount, int SCRProfile, int SCRNumProfiles, int SCRTunerChanum, int LNBType, int LNBSelect, int LNBNum) {
        Log.d(TAG, "setAntennaConfig");
        if (dvbPlayer != null) {
            dvbPlayer.setAntennaConfig(antsType, antsCount, SCRProfile, SCRNumProfiles, SCRTunerChanum, LNBType, LNBSelect, LNBNum);
        }
        return false;
    }

    public void tunerConnect(int tunerId, int frequency) {
        Log.d(TAG, "tunerConnect");
        if (dvbPlayer != null) {
            dvbPlayer.tunerConnect(tunerId, frequency);
        }
    }

    public void setPredefinedSatelliteConfiguration(String config) {
        Log.d(TAG, "setPredefinedSatelliteConfiguration");
        if (dvbPlayer != null) {
            dvbPlayer.setPredefinedSatelliteConfiguration(config);
        }
    }

    /**
     * True when there is no DVB engine and false when the engine call throws; otherwise the result
     * is the engine's answer.
     */
    public boolean deleteDvbChannelsByIds(String ids) {
        Log.d(TAG, "deleteDvbChannelsByIds");
        try {
            if (dvbPlayer != null) {
                return dvbPlayer.deleteDvbChannelsByIds(ids);
            }
        } catch (Exception e) {
            Log.e(TAG, "error: deleteDvbChannelsByIds: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns a pipe-separated pair. Without a DVB engine it is the fixed 100|100, and an
     * Exception from the engine gives -1|-1.
     */
    public String getSignalStatus(boolean full) {
        Log.d(TAG, "getSignalStatus");
        try {
            if (dvbPlayer != null) return dvbPlayer.getSignalStatus(full);
        } catch (Exception e) {
            Log.e(TAG, "error: getSignalStatus() " + e.getMessage());
            e.printStackTrace();
        }
        if (dvbPlayer == null)
            return "100|100";

        return "-1|-1";
    }

    /**
     * Empty both without a DVB engine and when the engine throws an Exception.
     */
    public String getExtendedSignalStatus() {
        Log.d(TAG, "getExtendedSignalStatus");
        try {
            if (dvbPlayer != null) return dvbPlayer.getExtendedSignalStatus();
        } catch (Exception e) {
            Log.e(TAG, "error: getExtendedSignalStatus() " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Teletext calls reach only the current OTT engine and are ignored while DVB is active.
     */
    public void openTeletext() {
        if (!isOttPlayer) return;
        currPlayer.openTeletext();
    }

    public void closeTeletext() {
        Log.d(TAG, "Close teletext");
        if (!isOttPlayer) return;
        currPlayer.closeTeletext();
        Log.d(TAG, "after Close teletext");
    }

    public void openTeletextPage(int page) {
        if (!isOttPlayer) return;
        currPlayer.openTeletextPage(page);
    }

    public void openNextTeletextPage() {
        if (!isOttPlayer) return;
        currPlayer.openNextTeletextPage();
    }

    public void openPreviousTeletextPage() {
        if (!isOttPlayer) return;
        currPlayer.openPreviousTeletextPage();
    }

    public void openNextTeletextSubPage() {
        if (!isOttPlayer) return;
        currPlayer.openNextTeletextSubPage();
    }

    public void openPreviousTeletextSubPage() {
        if (!isOttPlayer) return;
        currPlayer.openPreviousTeletextSubPage();
    }

    public void closeSubtitle() {
        if (!isOttPlayer) return;
        currPlayer.closeSubtitle();
    }

    // reports the initial play state and clears the known audio tracks of the active player
    public void initPlayState() {
        if (isOttPlayer) {
            // The fixed state 2048 goes through the engine's own listener field. The engine's
            // audio track map is then replaced with an empty map before the next play; on the DVB
            // side the same steps use 1024.
            currPlayer.playerListener.onStateChanged(2048);
            currPlayer.mAudioTracks = new HashMap<>();
        } else {
                if (dvbPlayer != null) {
                    dvbPlayer.playerListener.onStateChanged(1024);
                    dvbPlayer.mAudioTracks = new HashMap<>();
                }
        }
    }

    /**
     * Frame and resize modes apply only to the OTT engine.
     */
    public void setCleanFrameMode(int mode) {
        Log.d(TAG, "setCleanFrameMode");
        if (!isOttPlayer) return;
        currPlayer.setCleanFrameMode(mode);
    }

    public void setResizeMode(boolean resize) {
        Log.d(TAG, "setResizeMode " + resize);
        if (!isOttPlayer) return;
        currPlayer.setResizeMode(resize);
    }

    /**
     * These methods answer with fixed results or do nothing, without consulting any engine.
     */
    public boolean deleteProgram(int arg0) {
       return false;
    }

    public boolean deleteProgram(String arg0) {
        return false;
    }

    public void hide() {
    }

    public int getCurrentProgramId() {
        return 0;
    }

    /**
     * Does nothing; engines are set up through the constructor and initPlayers instead.
     */
    public void init(long param1, Context nativeContext, FrameLayout nativeWidget, String player) {
    }

    public void mute(boolean enable) {
    }

    public boolean isMuted() {
        return false;
    }

    public void setVolume(float volume) {
    }

    public float getVolume() {
        return 0.0f;
    }

    public void setNotifyInterval(int positionMs) {
    }

    public void setAutoPlay(boolean enabled) {
    }

    public void setAutoTimeFromDvb(boolean enabled) {
    }

    public void setDataSource(String url) {
    }

    public void setError(int type, int error) {
    }

    public void show() {
    }

    public void onDisconnected(ComponentName className) {
    }

    public void onEvent(int state, Object data) {
    }

    public void setCurrentPosition() {
    }

    // native calls
    public native void onPositionUpdateNative(int pos, long id);

    /**
     * Native entries are implemented outside Java, and the library that provides them must be
     * loaded before any of them is called. Each one takes mID as its last argument.
     */
    public native void onDurationChangedNative(int duration, long id);

    /**
     * OTT state changes use this entry. DVB state changes and setState use onStateChangedNative
     * below.
     */
    public native void onStateChangedOttNative(int state, long id);

    public native void onStateChangedNative(int state, long id);

    public native void onSearchProgressNative(int percent, long id);

    public native void onDvbChannelListChangedNative(long id);

    public native void onStartScanFinishedNative(long id);

    public native void onStopScanFinishedNative(long id);

    public native void onChannelDeletionFinishedNative(long id);

    public native void onIrdetoErrorHideNative(long id);

    public native void onIrdetoErrorShowNative(String message, long id);

    public native void onOsmMessageNative(int category, String info, long long1, String msg, long id);

    public native void onNITScanNative(int frequency, long id);

    public native void onRebootEventNative(long id);

    public native void onTuneToChannelEventNative(String channelData, long id);
    /**
     * Called when toggleDVBOTTPlayer switches to DVB and no app listener is set.
     */
    public native void onDvbPlayerActivatedNative(long id);
    public native void onExoPlayerInitializedNative(ExoPlayer player, long id);

    public native void onScanFrequencyChangedNative(int frequency, long id);

    public native void onProgramAddedNative(
            String prgName, int frequency, int serviceId, long id);

    public native void onVideoRenditionChangedNative(String rendition, long id);

    /**
     * Reached through onLocalError, for both engine errors and the group's own codes.
     */
    public native void onErrorNative(int errorCode, String extra, long id);

    public native void onPlayerUuidChangedNative(String uuid, long id);

    public native void onTtxExistsStatusNative(boolean status, long id);

    public native void onRescanEventNative(long id);

    public native void onSearchTriggerNative(int startFreq, int endFreq, int modulation, int filter, long id);

    public native void onSearchNative(boolean status, long id);

    public native void onCAEventNative(String ca, long id);

    public native void onEpgChannelCollectedNative(String title, String displayNumber, int serviceId, int programmesCount, long id);

    public native void onTimeShiftStatusNative(int mode, long id);

    public native void onEpgChannelDataCollectedNative(int dataType, String rawData, long id);

    public native void onMmiMessageNative(int code, String text, long id);

    public native void onChipIdChangedNative(String chipID, long id);

    public native void onEpgCollected(long id);

    public native void onSupportedNative(boolean isSupported, long id);
}
