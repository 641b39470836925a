// Stand-in for the DVB tuner device player that GroupPlayer loads by this class name on model
// "OrbitBox". There is no tuner here: a scan of the range it is given finds one service on each
// 8 MHz step (frequencies in kHz), with service id the frequency in MHz and name "Service <id>",
// carrying audio eng and fra and subtitles eng. A channel plays by id or by dvb:// parameters
// "freq=<kHz>&sid=<service id>", with state events. Lists, EPG, time shift, signal, satellite,
// transponder and language answers come from that state, and the events GroupPlayer forwards
// (search progress, channel list, scan finished, onSupported) are raised on the caller's thread.
// It has no CA module and shows no video.
package com.galrezo.seitifplayer;

import android.content.Context;
import android.util.Log;

import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.LanguageData;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SeiTifPlayer extends UnifiedDvbPlayer {
    private static final String TAG = "SeiTifPlayer";

    private static final int STEP_KHZ = 8000;
    private static final String[] AUDIO = {"eng", "fra"};
    private static final String[] SUBTITLES = {"eng"};
    private static final String[] REGIONS = {"UHF 474-858 MHz", "VHF III 177-226 MHz"};
    private static final int[][] RANGES = {{474000, 858000}, {177500, 226500}};
    private static final int EPG_DAYS = 7;
    private static final int EPG_EVENT_HOURS = 6;

    private static class Service {
        int id;
        String name;
        int frequency;
        int serviceId;
    }

    private static class Event {
        long start;
        long end;
        String title;
    }

    private static class Satellite {
        String name;
        int position;
        float longitude;
        int band;
        List<int[]> transponders = new ArrayList<int[]>();
    }

    private final List<Service> services = new ArrayList<Service>();
    private final List<Satellite> satellites = new ArrayList<Satellite>();
    private final Gson gson = new Gson();
    private int nextId = 1;
    private volatile boolean stopRequested = false;
    private boolean epgCollect = false;
    private List<String> epgNotifyChannels = new ArrayList<String>();
    private Service current = null;
    private Service last = null;
    private int audioIndex = -1;
    private int subtitleIndex = -1;
    private boolean timeShift = false;
    private int timeShiftOffsetMs = 0;
    private boolean resumeOnActivated = false;

    @Override
    public void init(long id, Context context, PlayerViewGroup group) {
        super.init(id, context, group);
        playerListener.onSupported(true);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        stopPlayback();
    }

    @Override
    public void setSizeAndPosition(int x, int y, int width, int height) {
        Log.d(TAG, "setSizeAndPosition " + x + " " + y + " " + width + " " + height);
    }

    @Override
    public void sendViewToBack() {
        Log.d(TAG, "sendViewToBack");
    }

    // ---- scans

    @Override
    public void startDvbtSearch(
            int startFrequency,
            int endFrequency,
            int programEncryptionFilter,
            int programTypeFilter,
            int dvbRegion) {
        List<Integer> freqs = new ArrayList<Integer>();
        // The filter and region arguments are ignored. Every step from startFrequency through
        // endFrequency, both included, is scanned and yields a service unless it is already
        // listed. For example, 474000 to 490000 gives 474000, 482000 and 490000 kHz, which become
        // services 474, 482 and 490.
        for (int f = startFrequency; f <= endFrequency; f += STEP_KHZ) freqs.add(f);
        scan(freqs);
    }

    @Override
    public void startDvbtSearch(int frequency, int bandwidth) {
        // The bandwidth is ignored. The one frequency yields a service unless it is already
        // listed.
        scan(Arrays.asList(frequency));
    }

    @Override
    public void startDvbsSearch(int[] channelIds, int dvbsSearchMode, int t2sMode) {
        // channelIds name the satellites whose transponders are scanned.
        List<Integer> freqs = new ArrayList<Integer>();
        synchronized (this) {
            for (int i : channelIds) {
                if (i < 0 || i >= satellites.size()) continue;
                for (int[] tp : satellites.get(i).transponders) freqs.add(tp[0]);
            }
        }
        scan(freqs);
    }

    @Override
    public void startPredefinedDvbsSearch(int a, int b, String c) {
        // The call is only logged. No search events are raised, so a caller waiting for a
        // scan-finished event gets none.
        Log.d(TAG, "startPredefinedDvbsSearch: this device has no predefined satellites");
    }

    @Override
    public void setPredefinedSatelliteConfiguration(String config) {
        Log.d(TAG, "setPredefinedSatelliteConfiguration: this device has no predefined satellites");
    }

    private void scan(List<Integer> freqs) {
        // The whole scan runs on the caller's thread and returns only after the finish event.
        // stopSearch therefore takes effect only when it is called from a listener callback during
        // the scan or from another thread.
        stopRequested = false;
        playerListener.onSearch(true);
        for (int i = 0; i < freqs.size() && !stopRequested; i++) {
            int f = freqs.get(i);
            playerListener.onScanFrequencyChanged(f);
            Service s = addService(f, f / 1000);
            if (s != null) playerListener.onProgramAdded(s.name, s.frequency, s.serviceId);
            playerListener.onSearchProgress((i + 1) * 100 / freqs.size());
        }
        channelListChanged();
        playerListener.onSearch(false);
        if (stopRequested) playerListener.onStopScanFinished();
        else playerListener.onStartScanFinished();
    }

    private synchronized Service addService(int frequency, int serviceId) {
        if (find(frequency, serviceId) != null) return null;
        Service s = new Service();
        s.id = nextId++;
        s.name = "Service " + serviceId;
        s.frequency = frequency;
        s.serviceId = serviceId;
        services.add(s);
        return s;
    }

    @Override
    public void stopSearch() {
        stopRequested = true;
    }

    private void channelListChanged() {
        ArrayList<Channel> list = new ArrayList<Channel>();
        synchronized (this) {
            for (Service s : services) {
                Channel c = new Channel();
                c.type = Channel.chType.DVB;
                c.id = Integer.toString(s.id);
                c.name = s.name;
                c.progNo = Integer.toString(s.serviceId);
                c.url = "dvb://freq=" + s.frequency + "&sid=" + s.serviceId;
                list.add(c);
            }
        }
        playerListener.onChannelListUpdate(list);
        playerListener.onDvbChannelListChanged(mID);
    }

    // ---- channel lists

    private synchronized Service find(int frequency, int serviceId) {
        for (Service s : services)
            if (s.frequency == frequency && s.serviceId == serviceId) return s;
        return null;
    }

    private synchronized Service find(int id) {
        for (Service s : services) if (s.id == id) return s;
        return null;
    }

    @Override
    public synchronized Map<Integer, String> getProgramList() {
        Map<Integer, String> map = new Hashtable<Integer, String>();
        for (Service s : services) map.put(s.id, s.name);
        return map;
    }

    @Override
    public synchronized String getChannelList() {
        return gson.toJson(services);
    }

    @Override
    public boolean deleteDvbChannelsByIds(String ids) {
        // The answer is always true. An id that is not in the list finds null, and removing null
        // takes nothing out.
        int[] list = gson.fromJson(ids, int[].class);
        synchronized (this) {
            for (int id : list) {
                Service s = find(id);
                if (s == current) stopPlayback();
                if (s == last) last = null;
                services.remove(s);
            }
        }
        playerListener.onChannelDeletionFinished();
        channelListChanged();
        return true;
    }

    @Override
    public void deleteAllPrograms() {
        synchronized (this) {
            stopPlayback();
            services.clear();
            last = null;
        }
        playerListener.onChannelDeletionFinished();
        channelListChanged();
    }

    @Override
    public void setAllDvbChannelIds(String ids) {
        Log.d(TAG, "setAllDvbChannelIds " + ids);
    }

    @Override
    public void setTranslations(String translations) {
        Log.d(TAG, "setTranslations " + translations);
    }

    // ---- playback

    @Override
    public void play(int channelId) {
        tune(find(channelId));
    }

    @Override
    public void play(String params) {
        int freq = -1;
        int sid = -1;
        for (String kv : params.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length < 2) continue;
            if (p[0].equals("freq")) freq = Integer.parseInt(p[1]);
            if (p[0].equals("sid")) sid = Integer.parseInt(p[1]);
        }
        tune(find(freq, sid));
    }

    private void tune(Service s) {
        if (s == null) {
            Log.d(TAG, "tune: no such channel");
            playerListener.onStateChanged(PlayerState.ErrorState);
            return;
        }
        playerListener.onStateChanged(PlayerState.Loading);
        current = s;
        last = s;
        timeShift = false;
        mAudioTracks = new HashMap<Integer, String>();
        for (int i = 0; i < AUDIO.length; i++) mAudioTracks.put(i, AUDIO[i]);
        autoSetAudio();
        autoSetSubtitles();
        playerListener.onStateChanged(PlayerState.Playing);
    }

    private void stopPlayback() {
        if (current == null) return;
        current = null;
        timeShift = false;
        playerListener.onStateChanged(PlayerState.Stopped);
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    @Override
    public void resumePlay() {
        if (current == null && last != null) tune(last);
    }

    @Override
    public void setAppActivated(boolean activated) {
        if (activated && resumeOnActivated) resumePlay();
        else if (!activated) stopPlayback();
    }

    @Override
    public void setResumePlayOnAppActivated(boolean resume) {
        resumeOnActivated = resume;
    }

    @Override
    public int getFrequency() {
        return current == null ? 0 : current.frequency;
    }

    @Override
    public int getCurrentProgramType() {
        // 1 is a digital television service; -1 when nothing is tuned
        return current == null ? -1 : 1;
    }

    @Override
    public void setInfo(String text) {
        Log.d(TAG, "setInfo " + text);
    }

    @Override
    public void setPanelDisplay(String text) {
        Log.d(TAG, "front panel: " + text);
    }

    @Override
    public void testOSD(int param) {
        Log.d(TAG, "testOSD " + param);
    }

    // ---- languages

    @Override
    public Map<Integer, String> getSubtitleLanguages() {
        Map<Integer, String> map = new HashMap<Integer, String>();
        if (current == null) return map;
        for (int i = 0; i < SUBTITLES.length; i++) map.put(i, SUBTITLES[i]);
        return map;
    }

    @Override
    public int getCurrentAudioLanguage() {
        return current == null ? -1 : audioIndex;
    }

    @Override
    public int getCurrentSubtitleLanguage() {
        return current == null ? -1 : subtitleIndex;
    }

    @Override
    public void setAudioLanguage(int index, boolean save) {
        if (mAudioTracks.containsKey(index)) audioIndex = index;
    }

    @Override
    public void setAudioLanguageByUid(String uid) {
        for (Map.Entry<Integer, String> e : mAudioTracks.entrySet())
            if (e.getValue().equals(uid)) audioIndex = e.getKey();
    }

    @Override
    public void setSubtitleLanguage(int index, boolean save) {
        if (index != -1 && !getSubtitleLanguages().containsKey(index)) return;
        subtitleIndex = index;
        playerListener.onSubLangChanged(index == -1 ? "" : SUBTITLES[index]);
    }

    private int preferred(String[] langs, ArrayList<LanguageData> prefs) {
        for (LanguageData p : prefs) {
            for (int i = 0; i < langs.length; i++) {
                if (langs[i].equals(p.languageUid)
                        || (p.keywords != null && p.keywords.contains(langs[i]))) return i;
            }
        }
        return -1;
    }

    @Override
    public void autoSetAudio() {
        int i = preferred(AUDIO, playerListener.onAudioLanguageRequested());
        audioIndex = i == -1 ? 0 : i;
    }

    @Override
    public void autoSetSubtitles() {
        subtitleIndex = preferred(SUBTITLES, playerListener.onSubtitleLanguageRequested());
    }

    @Override
    public void setLanguageOverrides(int audio, int subs) {
        setAudioLanguage(audio, false);
        setSubtitleLanguage(subs, false);
    }

    @Override
    public void showSubtitle() {
        Log.d(TAG, "showSubtitle");
    }

    @Override
    public void hideSubtitle() {
        Log.d(TAG, "hideSubtitle");
    }

    // ---- EPG: while collection is on, each service has EPG_DAYS days of EPG_EVENT_HOURS hour
    // events from today's midnight; there is no EPG file

    @Override
    public void setEpgCollect(boolean enable) {
        epgCollect = enable;
        epgRecollect();
    }

    @Override
    public void setEpgNotifyChannels(String names) {
        epgNotifyChannels = Arrays.asList(gson.fromJson(names, String[].class));
    }

    @Override
    public void epgRecollect() {
        if (!epgCollect) return;
        List<Service> list;
        synchronized (this) {
            list = new ArrayList<Service>(services);
        }
        for (Service s : list) {
            if (epgNotifyChannels.contains(s.name))
                playerListener.onEpgChannelCollected(s.name, Integer.toString(s.id), s.serviceId,
                        EPG_DAYS * 24 / EPG_EVENT_HOURS);
        }
    }

    @Override
    public String getEpgPath() {
        return "";
    }

    @Override
    public synchronized String getEpgForDay(int day, String channelName) {
        List<Event> list = new ArrayList<Event>();
        // EPG exists only while collection is on and only for days 0 to 6. Each service with that
        // name gets four six-hour events; for example, day 1 gives events at 00:00, 06:00, 12:00
        // and 18:00 of tomorrow, local time.
        if (!epgCollect || day < 0 || day >= EPG_DAYS) return "[]";
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, day);
        for (Service s : services) {
            if (!s.name.equals(channelName)) continue;
            for (int h = 0; h < 24; h += EPG_EVENT_HOURS) {
                Event e = new Event();
                e.start = midnight.getTimeInMillis() + h * 3600000L;
                e.end = e.start + EPG_EVENT_HOURS * 3600000L;
                e.title = String.format("%s %02d:00", s.name, h);
                list.add(e);
            }
        }
        return gson.toJson(list);
    }

    // ---- time shift: the offset behind live, moved in 10 s steps, reported as the position

    @Override
    public void startTimeShift() {
        if (current == null) return;
        timeShift = true;
        timeShiftOffsetMs = 0;
        playerListener.onTimeShiftStatus(1);
    }

    @Override
    public void stopTimeShift() {
        if (!timeShift) return;
        timeShift = false;
        playerListener.onTimeShiftStatus(0);
    }

    @Override
    public boolean isTimeShiftStarted() {
        return timeShift;
    }

    @Override
    public void fastForward() {
        if (!timeShift) return;
        timeShiftOffsetMs = Math.max(0, timeShiftOffsetMs - 10000);
        playerListener.onPositionUpdate(-timeShiftOffsetMs);
    }

    @Override
    public void backForward() {
        if (!timeShift) return;
        timeShiftOffsetMs += 10000;
        playerListener.onPositionUpdate(-timeShiftOffsetMs);
    }

    @Override
    public void setNITEnabled(boolean enabled) {
        Log.d(TAG, "setNITEnabled " + enabled);
    }

    @Override
    public void setPATEnabled(boolean enabled) {
        Log.d(TAG, "setPATEnabled " + enabled);
    }

    // ---- CA and device status: no CA module here

    @Override
    public String getChipId() {
        return "";
    }

    @Override
    public String getCAInfo() {
        return "";
    }

    @Override
    public String getLoaderStatus() {
        return "";
    }

    @Override
    public String getClientStatus() {
        return "";
    }

    @Override
    public String getProductStatus() {
        return "";
    }

    @Override
    public String getServiceStatus() {
        return "";
    }

    // ---- signal: locked on the tuned frequency, weaker the higher it is

    private int level() {
        int f = getFrequency();
        if (f == 0) return 0;
        return Math.max(0, 100 - Math.abs(f - RANGES[0][0]) / STEP_KHZ);
    }

    @Override
    public String getSignalStatus(boolean full) {
        // The full flag is ignored, and strength and quality are the same number. It is 0 when
        // nothing is tuned; otherwise it is 100 at 474000 kHz and one less per whole 8000 kHz
        // away, never below 0. For example, 490000 kHz gives 98|98.
        return level() + "|" + level();
    }

    @Override
    public String getExtendedSignalStatus() {
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("frequency", getFrequency());
        m.put("strength", level());
        m.put("quality", level());
        return gson.toJson(m);
    }

    // ---- regions

    @Override
    public List<String> getDvbtRegions() {
        return Arrays.asList(REGIONS);
    }

    @Override
    public boolean setDvbtRegion(int r) {
        // The region is only checked against REGIONS and is not stored, so later searches are not
        // affected by it.
        return r >= 0 && r < REGIONS.length;
    }

    @Override
    public String getDvbtFrequencyRange(int r) {
        if (r < 0 || r >= RANGES.length) return "-1";
        return RANGES[r][0] + "|" + RANGES[r][1];
    }

    // ---- satellites and transponders; a transponder is {frequency, symbol rate, polarization}

    @Override
    public synchronized List<String> getSatInfoList() {
        List<String> list = new ArrayList<String>();
        for (Satellite s : satellites) list.add(gson.toJson(s));
        return list;
    }

    @Override
    public synchronized boolean addSatellite(String name, int position, float longitude, int band) {
        Satellite s = new Satellite();
        satellites.add(s);
        return editSatellite(satellites.size() - 1, name, position, longitude, band);
    }

    @Override
    public synchronized boolean editSatellite(
            int index, String name, int position, float longitude, int band) {
        if (index < 0 || index >= satellites.size()) return false;
        Satellite s = satellites.get(index);
        s.name = name;
        s.position = position;
        s.longitude = longitude;
        s.band = band;
        return true;
    }

    @Override
    public synchronized boolean deleteSatellite(int index) {
        if (index < 0 || index >= satellites.size()) return false;
        satellites.remove(index);
        return true;
    }

    @Override
    public synchronized boolean addTransponder(
            int satIndex, int frequency, int symbolRate, int polarization) {
        if (satIndex < 0 || satIndex >= satellites.size()) return false;
        satellites.get(satIndex).transponders.add(new int[] {frequency, symbolRate, polarization});
        return true;
    }

    @Override
    public synchronized boolean editTransponder(
            int satIndex, int index, int frequency, int symbolRate, int polarization) {
        if (satIndex < 0 || satIndex >= satellites.size()) return false;
        List<int[]> tps = satellites.get(satIndex).transponders;
        if (index < 0 || index >= tps.size()) return false;
        tps.set(index, new int[] {frequency, symbolRate, polarization});
        return true;
    }

    @Override
    public synchronized boolean deleteTransponder(int satIndex, int index) {
        if (satIndex < 0 || satIndex >= satellites.size()) return false;
        List<int[]> tps = satellites.get(satIndex).transponders;
        if (index < 0 || index >= tps.size()) return false;
        tps.remove(index);
        return true;
    }

    @Override
    public boolean setAntennaConfig(
            int antsType,
            int antsCount,
            int scrProfile,
            int scrNumProfiles,
            int scrTunerChanum,
            int lnbType,
            int lnbSelect,
            int lnbNum) {
        // The configuration is only logged in part and is never applied, and the answer is always
        // true.
        Log.d(TAG, "setAntennaConfig " + antsType + " " + antsCount + " " + lnbType);
        return true;
    }

    @Override
    public void tunerConnect(int tunerId, int frequency) {
        Log.d(TAG, "tunerConnect " + tunerId + " " + frequency);
    }
}
