/*
 * Exercises GroupPlayer's DVB calls with Build.MODEL set per test. One model string brings a DVB
 * player, while the default Robolectric model leaves GroupPlayer to answer DVB calls itself.
 * start() records every listener call as a flat string in events, and scanned() runs a full search
 * and then clears events, so each test sees only its own calls. Most DVB calls report before they
 * return, so assertions follow them directly; only the scan is awaited.
 */
package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.galrezo.host.HostActivity;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.testsupport.MainLooper;
import com.galrezo.unifiedplayer.Channel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** DVB calls through GroupPlayer, on the model that names the DVB stand-in and without one. */
@RunWith(RobolectricTestRunner.class)
public class DvbTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private GroupPlayer player;

    private GroupPlayer start(String model) {
        // MODEL is a final static field of Build, so it is set by reflection, and it must be set
        // before the group starts because it decides whether DVB is present.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        // every listener call is recorded as "name" or "name:arg,arg"
        player = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            String arg = "";
            // A single ArrayList argument is recorded by size alone, so a list of three channels
            // becomes onChannelListUpdate:3; other arguments are joined, as in
            // onProgramAdded:Service 482,482000,482.
            if (args != null && args.length == 1 && args[0] instanceof ArrayList)
                arg = ":" + ((ArrayList<?>) args[0]).size();
            else if (args != null)
                for (int i = 0; i < args.length; i++) arg += (i == 0 ? ":" : ",") + args[i];
            events.add(name + arg);
        });
        // Runs 100 ms of main looper tasks so the work posted during setup is done before the test
        // calls in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A condition that already holds passes without waiting; otherwise MainLooper.waitFor
        // polls for up to 10000 ms, and a timeout message includes the events seen.
        assertTrue("timed out; events " + events, done.getAsBoolean() || MainLooper.waitFor(done, 10000, 50, 10));
    }

    /** OrbitBox, three channels found on 474, 482 and 490 MHz. */
    private GroupPlayer scanned() throws InterruptedException {
        start("OrbitBox");
        // The search from 474000 to 490000 finds three channels, and the progress values 33, 66
        // and 100 match 100·i/3 with the fraction dropped.
        player.startDvbtSearch(474000, 490000, 0, 0, 0);
        waitFor(() -> events.contains("onStartScanFinished"));
        events.clear();
        return player;
    }

    @Test
    public void dvbModelHasDvbAndScanReportsProgressAndChannelList() throws InterruptedException {
        start("OrbitBox");
        assertTrue(player.isDVB());
        assertEquals("SeiTifPlayer", player.getDvbPlayerName());
        assertFalse(player.isDVBActive());

        player.startDvbtSearch(474000, 490000, 0, 0, 0);
        waitFor(() -> events.contains("onStartScanFinished"));
        assertEquals(Arrays.asList("onSearchProgress:33", "onSearchProgress:66",
                "onSearchProgress:100"), filter("onSearchProgress"));
        assertEquals(Arrays.asList("onChannelListUpdate:3"), filter("onChannelListUpdate"));
        assertTrue(events.contains("onDvbChannelListChanged"));
        assertTrue(events.contains("onProgramAdded:Service 482,482000,482"));
        // TreeMap sorts by key, so the string comparison does not depend on the program map's own
        // order.
        assertEquals("{1=Service 474, 2=Service 482, 3=Service 490}",
                new java.util.TreeMap<>(player.getProgramList()).toString());
        assertTrue(player.getChannelList().contains("\"frequency\":490000"));
    }

    @Test
    public void playByIdAndByDvbUrlSwitchToDvbAndReportStates() throws InterruptedException {
        // Playing by id first stops the scan, then reports states 1024, 16 and 2 in that order,
        // all before play returns.
        scanned().play(2);
        assertTrue(player.isDVBActive());
        assertEquals(Arrays.asList("onStopScanFinished", "onStateChanged:1024",
                "onStateChanged:16", "onStateChanged:2"), events);
        assertEquals(482000, player.getFrequency());

        events.clear();
        // A dvb URL with freq and sid plays the same way as an id and tunes the given frequency.
        player.play("dvb://freq=490000&sid=490");
        assertEquals(Arrays.asList("onStateChanged:1024", "onStateChanged:16",
                "onStateChanged:2"), events);
        assertEquals(490000, player.getFrequency());

        // a channel the device does not have reports the error state
        events.clear();
        player.play(99);
        // An unknown id reports 1024 and then 32, with neither 16 nor 2.
        assertEquals(Arrays.asList("onStateChanged:1024", "onStateChanged:32"), events);
    }

    @Test
    public void toggleGoesToDvbAndBack() throws InterruptedException {
        scanned().toggleDVBOTTPlayer();
        assertTrue(player.isDVBActive());
        // Toggling alone reports only the stopped scan; no state change comes until a channel is
        // played.
        assertEquals(Arrays.asList("onStopScanFinished"), events);
        player.play(1);

        events.clear();
        player.toggleDVBOTTPlayer();
        assertFalse(player.isDVBActive());
        // leaving DVB stops the channel
        assertEquals(Arrays.asList("onStateChanged:8"), events);
        // Frequency reads 0 once no channel is tuned.
        assertEquals(0, player.getFrequency());
    }

    @Test
    public void listsAndDeletionAnswerFromTheDevice() throws InterruptedException {
        // Deleting ids 1 and 3 leaves only the 482 service, and the finish event and list updates
        // arrive before the call returns.
        assertTrue(scanned().deleteDvbChannelsByIds("[1,3]"));
        assertEquals("{2=Service 482}", player.getProgramList().toString());
        assertEquals(Arrays.asList("onChannelDeletionFinished", "onChannelListUpdate:1",
                "onDvbChannelListChanged"), events);

        player.deleteAllPrograms();
        assertEquals("[]", player.getChannelList());
        assertTrue(player.getProgramList().isEmpty());
    }

    @Test
    public void signalFollowsTheTunedChannel() throws InterruptedException {
        // Before any channel is tuned the signal reads 0|0; after channel 3 plays it reads 98|98,
        // and the extended status names the tuned frequency.
        assertEquals("0|0", scanned().getSignalStatus(false));
        player.play(3);
        assertEquals("98|98", player.getSignalStatus(true));
        assertTrue(player.getExtendedSignalStatus().contains("\"frequency\":490000"));
    }

    @Test
    public void satellitesAndTranspondersAreKept() {
        start("OrbitBox");
        // Satellites and transponders are addressed by position from 0; a second delete of the
        // same position returns false because nothing is left there.
        assertTrue(player.addSatellite("Astra", 1, 19.2f, 0));
        assertTrue(player.addTransponder(0, 11494, 22000, 1));
        assertTrue(player.editSatellite(0, "Astra 1", 1, 19.2f, 0));
        assertEquals(1, player.getSatInfoList().size());
        assertTrue(player.getSatInfoList().get(0).contains("Astra 1"));
        assertTrue(player.getSatInfoList().get(0).contains("11494"));
        assertTrue(player.deleteTransponder(0, 0));
        assertFalse(player.deleteTransponder(0, 0));
        assertTrue(player.deleteSatellite(0));
        assertFalse(player.deleteSatellite(0));
        assertTrue(player.getSatInfoList().isEmpty());
    }

    @Test
    public void dvbLanguagesFollowTheGroupPreferences() throws InterruptedException {
        scanned().setAudioPreferences("[{\"languageUid\":\"fra\"}]");
        player.play(1);
        // The channel has eng at 0 and fra at 1; the fra preference set on the group before play
        // selects index 1 by itself.
        assertEquals("{0=eng, 1=fra}", player.getAudioLanguages().toString());
        assertEquals(1, player.getCurrentAudioLanguage());
        player.setAudioLanguage(0);
        assertEquals(0, player.getCurrentAudioLanguage());
        // Subtitles start off (-1) until one is chosen.
        assertEquals(-1, player.getCurrentSubtitleLanguage());
        player.setSubtitleLanguage(0);
        assertEquals(0, player.getCurrentSubtitleLanguage());
    }

    @Test
    public void epgAndTimeShiftEventsReachTheListener() throws InterruptedException {
        // Only channels named here report collection, so turning collection on yields a single
        // event for Service 474.
        scanned().setEpgNotifyChannels("[\"Service 474\"]");
        player.setEpgCollect(true);
        assertEquals(Arrays.asList("onEpgChannelCollected:Service 474,1,474,28"), events);
        assertTrue(player.getEpgForDay(1, "Service 482").contains("Service 482 18:00"));

        player.play(1);
        player.startTimeShift();
        assertTrue(player.isTimeShiftStarted());
        player.backForward();
        player.stopTimeShift();
        // backForward moves the time-shift position back by 10000, which is reported between the
        // start and stop statuses.
        assertEquals(Arrays.asList("onTimeShiftStatus:1", "onPositionUpdate:-10000",
                "onTimeShiftStatus:0"), filter("onTimeShiftStatus", "onPositionUpdate"));
    }

    @Test
    public void withoutDvbGroupPlayerAnswersItself() {
        // The default Robolectric model brings no DVB player: GroupPlayer answers with empty
        // lists, a 100|100 signal and true for deletion, toggling changes nothing, and both DVB
        // plays report an error with code 2.
        start("robolectric");
        assertFalse(player.isDVB());
        assertEquals("[]", player.getChannelList());
        assertEquals("100|100", player.getSignalStatus(false));
        assertTrue(player.getSatInfoList().isEmpty());
        assertTrue(player.deleteDvbChannelsByIds("[1]"));
        player.toggleDVBOTTPlayer();
        assertFalse(player.isDVBActive());
        player.play("dvb://freq=474000&sid=474");
        player.play(5);
        assertEquals(2, filter("onError:2").size());
    }

    private List<String> filter(String... prefixes) {
        // Event order is kept; an event matching several prefixes would be added once for each
        // match.
        List<String> out = new ArrayList<>();
        for (String e : events)
            for (String p : prefixes) if (e.startsWith(p)) out.add(e);
        return out;
    }
}
