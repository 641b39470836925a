/*
 * Drives GroupPlayer against a real ExoPlayer with fake decoders, a local MediaServer and a UDP
 * sender, then checks what reaches the listener and what the player holds. The listener from
 * HostGroup.start keeps the ExoPlayer handed over in onExoPlayerInitialized and records every
 * other call that has arguments as "name [args]" in events, so assertions work on string prefixes.
 * Playback runs on its own thread, so each check polls with waitFor under a timeout. Some helpers
 * read ShadowLog tags to see choices that never reach the listener, such as player recreation and
 * subtitle language reports.
 */
package com.galrezo.exoplayer2;

import static com.galrezo.testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.FakeDecoders;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MediaServer;
import com.galrezo.testsupport.TsSender;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Playback, languages, external subtitles and app activation on ExoPlayer2, through GroupPlayer as the Qt host calls it. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2PlaybackTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set each time onExoPlayerInitialized arrives, so the helpers always read the latest player
     * reported.
     */
    private volatile ExoPlayer exo;
    private GroupPlayer group;
    private MediaServer media;

    @Before
    public void setUp() throws Exception {
        // Registered before the group is started so that tracks find decoders; as the RTP test
        // notes, without them no track is enabled.
        FakeDecoders.register();
        media = new MediaServer();
        group = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            // Calls with null arguments fall through both branches, so only calls that carry
            // arguments appear in events.
            if (name.equals("onExoPlayerInitialized")) exo = (ExoPlayer) args[0];
            else if (args != null) events.add(name + " " + Arrays.toString(args));
        });
    }

    @After
    public void tearDown() throws Exception {
        group.stop();
        // A condition that never holds makes waitFor run its full 200 ms, which gives the stop
        // time to finish before the media server closes.
        waitFor(() -> false, 200);
        media.close();
    }

    @Test
    public void urlPlaysPausesResumesSeeksStopsAndPlaysFromPosition() throws Exception {
        // Forced low quality and a bitrate cap are set before play, so the track selector built
        // for the source carries both; its parameters are read back below.
        group.setForceBitrateQuality("low");
        group.setMaxVideoBitrate(500000);
        group.play(media.url("sample.ts"));
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]"), 20000));
        // The first event recorded must be state 2048, and state 16 must come before state 2, the
        // value the RTP test names PLAYING.
        assertEquals("onStateChanged [2048]", events.get(0));
        assertTrue(events.indexOf("onStateChanged [16]") < events.indexOf("onStateChanged [2]"));
        assertTrue(events.contains("onDurationUpdate [5920]"));
        DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) exo.getTrackSelector()).getParameters();
        assertTrue(parameters.forceLowestBitrate);
        assertEquals(500000, parameters.maxVideoBitrate);
        assertTrue(events.toString(), waitFor(() -> has("onPositionUpdate"), 5000));

        group.pause();
        assertTrue(has("onStateChanged [4]"));
        // The result is ignored: this only waits for the pause to reach the player before play()
        // resumes it.
        waitFor(() -> !exo.getPlayWhenReady(), 1000);
        group.play();
        // The newest event must be state 2, not just any earlier one, so no other state follows
        // the resume.
        assertTrue(waitFor(() -> events.get(events.size() - 1).equals("onStateChanged [2]"), 5000));

        group.seekTo(4000);
        assertTrue(waitFor(() -> group.getCurrentPosition() >= 4000, 10000));
        group.stop();
        assertTrue(waitFor(() -> has("onStateChanged [8]"), 2000));

        events.clear();
        // The minbuffer query is removed before the URI reaches ExoPlayer, as the uri check below
        // shows, and the start position of 3000 has to be honoured.
        group.play(media.url("sample.ts") + "?minbuffer=800", 3000);
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]") && has("onPositionUpdate"), 20000));
        assertTrue(group.getCurrentPosition() >= 3000);
        assertEquals(media.url("sample.ts"), exo.getCurrentMediaItem().localConfiguration.uri.toString());
        // the next source's new selector keeps the forced quality
        assertTrue(((DefaultTrackSelector) exo.getTrackSelector()).getParameters().forceLowestBitrate);

        // a widevine proxy puts the licence URL into the media item's DRM configuration
        group.play(media.url("sample.ts"), "widevine:http://127.0.0.1:9/licence");
        // Only the media item's DRM configuration is checked here, not whether playback succeeds.
        assertTrue(waitFor(() -> exo.getCurrentMediaItem() != null
                && exo.getCurrentMediaItem().localConfiguration.drmConfiguration != null, 5000));
        assertEquals("http://127.0.0.1:9/licence",
                exo.getCurrentMediaItem().localConfiguration.drmConfiguration.licenseUri.toString());
    }

    @Test
    public void firstPlayAfterStartPlaysFromPosition() throws Exception {
        group.play(media.url("sample.ts"), 2000);
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]") && has("onPositionUpdate"), 20000));
        assertTrue(group.getCurrentPosition() >= 2000);
    }

    @Test
    public void udpUrlWithAMinbufferAboveFiveSecondsFirstInItsQueryPlays() throws Exception {
        int port = TsSender.freePort();
        try (TsSender sender = new TsSender(port, false, 15)) {
            // With minbuffer first and set to 5500, that parameter and its separator are removed
            // and fifo_size becomes the first query parameter of the URI ExoPlayer gets.
            group.play("udp://127.0.0.1:" + port + "?minbuffer=5500&fifo_size=100");
            assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]"), 20000));
            assertEquals("udp://127.0.0.1:" + port + "?fifo_size=100",
                    exo.getCurrentMediaItem().localConfiguration.uri.toString());
        }
    }

    @Test
    public void unspecifiedErrorReplaysOnceForEachNewUrl() throws Exception {
        // ready() also matches the URI, so each failure is only injected once the new item is
        // actually playing.
        group.play(media.url("sample.ts"));
        assertTrue(waitFor(() -> ready("sample.ts"), 20000));
        failUnspecified();
        assertTrue(waitFor(() -> replays() == 1, 5000));

        // The recreate count rises from 1 to 2 after a failure on a different URL, so the single
        // replay is allowed again for each new URL and not once per session.
        group.play(media.url("hls.m3u8"));
        assertTrue(waitFor(() -> ready("hls.m3u8"), 20000));
        failUnspecified();
        assertTrue(waitFor(() -> replays() == 2, 5000));
    }

    @Test
    public void errorsReportTheirCodes() throws Exception {
        // Empty and dvb URLs are refused at once: both errors are in events straight after the
        // calls, with no waiting.
        group.play("");
        group.play("dvb://1");
        assertEquals(Arrays.asList("onError [2, Trying to play EMPTY url]",
                "onError [2, Trying to play dvb url and DVB player is not enabled]"), errors());

        // stream_error is reported later than the call returns, so the test waits for the third
        // error.
        group.play("stream_error");
        assertTrue(waitFor(() -> errors().size() == 3, 2000));
        assertEquals("onError [2, invalid_stream_url]", errors().get(2));

        // A file the server lacks is reported with code 22, while a port with no listener gives
        // code 2; only the prefix is checked since the message text varies.
        group.play(media.url("missing.ts"));
        assertTrue(waitFor(() -> errors().size() == 4, 20000));
        assertTrue(errors().get(3), errors().get(3).startsWith("onError [22,"));

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        group.play("http://127.0.0.1:" + closedPort + "/sample.ts");
        assertTrue(waitFor(() -> errors().size() == 5, 20000));
        assertTrue(errors().get(4), errors().get(4).startsWith("onError [2,"));
    }

    @Test
    public void preferencesPickAudioAndSubtitleLanguagesAndManualChoiceWins() throws Exception {
        // Preferences are set before play so the first selection uses them: French audio is chosen
        // even though English is listed first.
        group.setAudioPreferences("[{\"languageUid\":\"fra\",\"keywords\":[\"fr\"]}]");
        group.setSubtitlePreferences("[{\"languageUid\":\"ita\",\"keywords\":[\"it\"]}]");
        group.play(media.url("sample.ts"));
        assertTrue(waitFor(() -> has("onStateChanged [2]"), 20000));

        Map<Integer, String> audio = group.getAudioLanguages();
        assertEquals(Arrays.asList("en", "fr"), Arrays.asList(audio.values().toArray()));
        // Keys are looked up by language because the player assigns them and the test can't assume
        // their values.
        int fr = keyOf(audio, "fr");
        int en = keyOf(audio, "en");
        assertTrue(waitFor(() -> group.getCurrentAudioLanguage() == fr && "fr".equals(playingAudio()), 5000));

        // the preferred subtitle asset is chosen automatically; -1 turns it off, and neither that nor
        // the choice by uid is undone by the automatic choice at the next track change
        group.setVodAssets("[{\"type\":\"SUBTITLE_SRT\",\"language\":\"it\",\"url\":\"" + media.url("subs.srt") + "\"}]");
        // autoSetSubtitles applies the Italian preference to the external asset that was just
        // registered.
        group.autoSetSubtitles();
        assertTrue(waitFor(() -> hasTextTrack("it"), 20000));
        group.setSubtitleLanguage(-1);
        group.setAudioLanguageByUid("en");
        assertTrue(waitFor(() -> "en".equals(playingAudio()), 5000));
        // Waits a fixed 500 ms, then checks that automatic selection after the track change
        // reversed neither the manual audio choice nor the subtitle switch-off.
        waitFor(() -> false, 500);
        assertEquals("en", playingAudio());
        assertEquals(-1, group.getCurrentSubtitleLanguage());
        assertEquals("nosubs", subLangReports().get(subLangReports().size() - 1));

        // the merged text track is now listed by its group index; overrides select audio and subtitle by index
        int it = group.getSubtitleLanguages().keySet().stream().min(Integer::compare).get();
        group.setLanguageOverrides(fr, it);
        assertTrue(waitFor(() -> "fr".equals(playingAudio()) && group.getCurrentSubtitleLanguage() == it, 5000));
        assertEquals(fr, group.getCurrentAudioLanguage());
        assertEquals("it", subLangReports().get(subLangReports().size() - 1));

        // The index read for English before the overrides still selects English after them.
        group.setAudioLanguage(en);
        assertTrue(waitFor(() -> "en".equals(playingAudio()), 5000));
        assertEquals(en, group.getCurrentAudioLanguage());

        // hidden subtitles stay off at the next automatic choice
        group.hideSubtitle();
        // After hideSubtitle, the automatic choice must leave subtitles at -1 and report nosubs
        // again.
        group.autoSetSubtitles();
        waitFor(() -> false, 200);
        assertEquals(-1, group.getCurrentSubtitleLanguage());
        assertEquals("nosubs", subLangReports().get(subLangReports().size() - 1));
    }

    @Test
    public void externalSubtitleAssetIsListedFrom1000AndLoads() throws Exception {
        group.play(media.url("sample.ts"));
        assertTrue(waitFor(() -> has("onStateChanged [2]"), 20000));
        // A string that is not a JSON list is rejected with false.
        assertFalse(group.setVodAssets("not a list"));
        assertTrue(group.setVodAssets("[{\"type\":\"SUBTITLE_WEBVTT\",\"language\":\"de\",\"url\":\""
                + media.url("subs.vtt") + "\"},{\"type\":\"SUBTITLE_SRT\",\"language\":\"it\",\"url\":\""
                + media.url("subs.srt") + "\"}]"));
        Map<Integer, String> subs = group.getSubtitleLanguages();
        // External assets are numbered from 1000 in list order, so de is 1000 and it is 1001.
        assertEquals("de", subs.get(1000));
        assertEquals("it", subs.get(1001));

        // Cleared so that the state 2 awaited below has to come from after the switch to the
        // merged source.
        events.clear();
        group.setSubtitleLanguage(1001);
        assertTrue(waitFor(() -> subLangReports().contains("it"), 2000));
        assertEquals(1001, group.getCurrentSubtitleLanguage());
        // the merged source brings the subtitle in as a text track and playback goes on
        assertTrue(waitFor(() -> has("onStateChanged [2]") && hasTextTrack("it"), 20000));
    }

    @Test
    public void appComesBackAndResumesWhereItWas() throws Exception {
        group.setResumePlayOnAppActivated(true);
        group.play(media.url("sample.ts"));
        assertTrue(waitFor(() -> has("onPositionUpdate"), 20000));
        // Takes the last position report and keeps only its digits, so "onPositionUpdate [1234]"
        // gives 1234; a minus sign would be stripped too.
        String reported = events.stream().filter(e -> e.startsWith("onPositionUpdate")).reduce((a, b) -> b).get();
        int last = Integer.parseInt(reported.replaceAll("\\D", ""));

        // Deactivation must bring the player to idle; reactivation with resume enabled must
        // restart at or after the last reported position.
        group.setAppActivated(false, false);
        assertTrue(waitFor(() -> exo.getPlaybackState() == Player.STATE_IDLE, 2000));
        events.clear();
        group.setAppActivated(true, true);
        assertTrue(events.toString(), waitFor(() -> has("onStateChanged [2]"), 20000));
        assertTrue(group.getCurrentPosition() + " < " + last, group.getCurrentPosition() >= last);
    }

    /** An unexpected failure on the playback thread, which ExoPlayer reports as ERROR_CODE_UNSPECIFIED. */
    private void failUnspecified() {
        // send() posts the message to the playback thread without blocking, so the test waits on
        // the log afterwards.
        exo.createMessage((type, payload) -> {
            throw new UnsupportedOperationException("unexpected");
        }).send();
    }

    private boolean ready(String name) {
        return exo != null && exo.getPlaybackState() == Player.STATE_READY
                && exo.getCurrentMediaItem().localConfiguration.uri.toString().endsWith(name);
    }

    /**
     * Counts log lines under the player's tag with this exact text; each recreate logs it once.
     */
    private static long replays() {
        return ShadowLog.getLogsForTag("[UniqTV-exoPlayer2]").stream()
                .filter(l -> l.msg.equals("Recreate player on unspecified error")).count();
    }

    private boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private List<String> errors() {
        return events.stream().filter(e -> e.startsWith("onError")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Returns the language part of each report in log order, so the last element is the latest
     * choice; nosubs is what the test sees when subtitles are off.
     */
    private static List<String> subLangReports() {
        return ShadowLog.getLogsForTag("UniqGroupPlayer").stream()
                .filter(l -> l.msg.startsWith("onSubLangChanged OTT lang: "))
                .map(l -> l.msg.substring("onSubLangChanged OTT lang: ".length()))
                .collect(java.util.stream.Collectors.toList());
    }

    private static int keyOf(Map<Integer, String> map, String value) {
        // Returns the key of the first entry holding the value; if none holds it, get() throws and
        // the test fails.
        return map.entrySet().stream().filter(e -> value.equals(e.getValue())).findFirst().get().getKey();
    }

    /**
     * Returns the language of the first format in the first selected audio group, or null when no
     * audio group is selected.
     */
    private String playingAudio() {
        for (Tracks.Group g : exo.getCurrentTracks().getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO && g.isSelected()) return g.getTrackFormat(0).language;
        }
        return null;
    }

    private boolean hasTextTrack(String lang) {
        return exo.getCurrentTracks().getGroups().stream()
                .anyMatch(g -> g.getType() == C.TRACK_TYPE_TEXT && lang.equals(g.getTrackFormat(0).language));
    }
}
