/*
 * Splits a DVB player into a small concrete core and a large abstract surface. The base only
 * records the init id, tracks activation in a public flag, and holds the listener and the audio
 * track map, which getAudioLanguages hands out. Tuning, scanning, EPG, time-shift, language, CA
 * and satellite calls are all abstract and supplied per device. Events flow back through
 * PlayerListener, which a subclass can call once setPlayerListener has stored it.
 */
package com.galrezo.unifieddvbplayer;

import android.content.Context;
import android.util.Log;

import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.LanguageData;
import com.galrezo.unifiedplayer.PlayerViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the DVB players that GroupPlayer loads by class name for the model that has a tuner.
 * The base keeps the id given to init, the active flag and the listener;
 * each device player implements the tuner calls.
 */
public abstract class UnifiedDvbPlayer {
    private static final String TAG = "UnifiedDvbPlayer";

    /**
     * Shared empty list, returned by GroupPlayer.getSatInfoList when no DVB player exists.
     */
    public static List<String> emptyListString = new ArrayList<String>();

    /**
     * Only activate and deactivate change it here; being public, callers read it directly.
     */
    public boolean isActive = false;

    /**
     * Null until setPlayerListener is called, so events have nowhere to go before that call.
     */
    public PlayerListener playerListener = null;

    /**
     * Audio tracks of the current channel, index to language; GroupPlayer replaces it with an
     * empty map before each play.
     */
    public HashMap<Integer, String> mAudioTracks = new HashMap<Integer, String>();

    /**
     * Zero until init stores the id it is given.
     */
    protected long mID = 0;

    /**
     * Most methods push events to the listener, but onSubtitleLanguageRequested and
     * onAudioLanguageRequested return lists, so a player can pull language data back from it.
     */
    public interface PlayerListener {
        public void onPositionUpdate(int pos);

        public void onDurationUpdate(int dur);

        public void onSearchProgress(int percent);

        public void onChannelListUpdate(ArrayList<Channel> list);

        public void onStateChanged(int state);

        public void onDvbMessage(DvbMessage msg);

        public void onDvbChannelListChanged(long id);

        public void onStopScanFinished();

        public void onStartScanFinished();

        public void onChannelDeletionFinished();

        public void onIrdetoErrorShow(String message);

        public void onIrdetoErrorHide();

        public void onNITScan(int frequency);

        public void onOsmMessage(int category, String info, long long1, String msg);

        public void onRebootEvent();

        public void onTuneToChannelEvent(String channelData);

        public void onSupported(boolean isSupported);

        public void onProgramAdded(String prgName, int frequency, int serviceId);

        public void onScanFrequencyChanged(int freq);

        public void onEpgChannelCollected(
                String channelName, String displayNumber, int serviceId, int numProgrammes);

        public void onEpgChannelDataCollected(int dataType, String rawData);

        public void onMmiMessage(int code, String message);

        public void onChipIdChanged(String chipId);

        public void onSearchTrigger(int startFreq, int endFreq, int modulation, int filter);

        public void onRescanEvent();

        public void onSearch(boolean running);

        public void onCAEvent(String data);

        public void onTimeShiftStatus(int status);

        public ArrayList<LanguageData> onSubtitleLanguageRequested();

        public ArrayList<LanguageData> onAudioLanguageRequested();

        public void onAudioLangChanged(Map<Integer, String> langs);

        public void onSubLangChanged(String lang);
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Only the id is kept; context and group are left to overrides, and an override that skips
     * super leaves mID at 0.
     */
    public void init(long id, Context context, PlayerViewGroup group) {
        Log.d(TAG, "init " + id);
        mID = id;
    }

    public void activate() {
        Log.d(TAG, "activate");
        isActive = true;
    }

    public void deactivate() {
        Log.d(TAG, "deactivate");
        isActive = false;
    }

    public Map<Integer, String> getAudioLanguages() {
        // Returns the live map object, not a copy; changes made through it reach the player's map
        // until the field is replaced.
        return mAudioTracks;
    }

    /**
     * Everything below is abstract with no default, so a concrete device player must implement
     * every method.
     */
    public abstract void setSizeAndPosition(int x, int y, int width, int height);

    public abstract void sendViewToBack();

    /**
     * There are two play forms: one takes a parameter string, the other a channel id.
     */
    public abstract void play(String params);

    public abstract void play(int channelId);

    public abstract void stop();

    public abstract void resumePlay();

    public abstract void setAppActivated(boolean activated);

    public abstract void setResumePlayOnAppActivated(boolean resume);

    /**
     * Searches a frequency range with encryption, type and region filters; the overload below
     * takes a single frequency and bandwidth.
     */
    public abstract void startDvbtSearch(
            int startFrequency,
            int endFrequency,
            int programEncryptionFilter,
            int programTypeFilter,
            int dvbRegion);

    public abstract void startDvbtSearch(int frequency, int bandwidth);

    public abstract void stopSearch();

    public abstract void deleteAllPrograms();

    /**
     * The ids come as one string, unlike the int channel id that play takes.
     */
    public abstract boolean deleteDvbChannelsByIds(String ids);

    public abstract Map<Integer, String> getProgramList();

    public abstract String getChannelList();

    public abstract void setAllDvbChannelIds(String ids);

    public abstract void setEpgNotifyChannels(String names);

    public abstract void setTranslations(String translations);

    public abstract int getFrequency();

    public abstract int getCurrentProgramType();

    public abstract void setInfo(String text);

    public abstract void setPanelDisplay(String text);

    public abstract void testOSD(int param);

    /**
     * Subtitle languages come back as an int-to-string map, like getAudioLanguages, while the
     * current audio and subtitle choices are returned as ints.
     */
    public abstract Map<Integer, String> getSubtitleLanguages();

    public abstract int getCurrentAudioLanguage();

    public abstract int getCurrentSubtitleLanguage();

    public abstract void setAudioLanguage(int index, boolean save);

    public abstract void setAudioLanguageByUid(String uid);

    public abstract void setSubtitleLanguage(int index, boolean save);

    public abstract void autoSetAudio();

    public abstract void autoSetSubtitles();

    public abstract void setLanguageOverrides(int audio, int subs);

    public abstract void showSubtitle();

    public abstract void hideSubtitle();

    /**
     * EPG collection is switched by a flag, epgRecollect takes no arguments, and EPG for a day is
     * looked up by day number and channel name.
     */
    public abstract void setEpgCollect(boolean enable);

    public abstract void epgRecollect();

    public abstract String getEpgPath();

    public abstract String getEpgForDay(int day, String channelName);

    public abstract void startTimeShift();

    public abstract void stopTimeShift();

    public abstract boolean isTimeShiftStarted();

    public abstract void fastForward();

    public abstract void backForward();

    public abstract void setNITEnabled(boolean enabled);

    public abstract void setPATEnabled(boolean enabled);

    public abstract String getChipId();

    public abstract String getCAInfo();

    public abstract String getLoaderStatus();

    public abstract String getClientStatus();

    public abstract String getProductStatus();

    public abstract String getServiceStatus();

    public abstract String getSignalStatus(boolean full);

    public abstract String getExtendedSignalStatus();

    /**
     * DVB-T regions come back as a list of strings, while setDvbtRegion and getDvbtFrequencyRange
     * take the region as an int.
     */
    public abstract List<String> getDvbtRegions();

    public abstract boolean setDvbtRegion(int region);

    public abstract String getDvbtFrequencyRange(int region);

    public abstract List<String> getSatInfoList();

    /**
     * Satellites are addressed by index; transponders by satellite index and then their own index
     * within it.
     */
    public abstract boolean addSatellite(String name, int position, float longitude, int band);

    public abstract boolean editSatellite(
            int index, String name, int position, float longitude, int band);

    public abstract boolean deleteSatellite(int index);

    public abstract boolean addTransponder(
            int satIndex, int frequency, int symbolRate, int polarization);

    public abstract boolean editTransponder(
            int satIndex, int index, int frequency, int symbolRate, int polarization);

    public abstract boolean deleteTransponder(int satIndex, int index);

    /**
     * Satellite search takes channel ids as an int array plus two mode values.
     */
    public abstract void startDvbsSearch(int[] channelIds, int dvbsSearchMode, int t2sMode);

    public abstract void startPredefinedDvbsSearch(int a, int b, String c);

    public abstract void setPredefinedSatelliteConfiguration(String config);

    /**
     * Antenna setup takes the antenna, SCR and LNB values in one call and returns a boolean.
     */
    public abstract boolean setAntennaConfig(
            int antsType,
            int antsCount,
            int scrProfile,
            int scrNumProfiles,
            int scrTunerChanum,
            int lnbType,
            int lnbSelect,
            int lnbNum);

    public abstract void tunerConnect(int tunerId, int frequency);
}
