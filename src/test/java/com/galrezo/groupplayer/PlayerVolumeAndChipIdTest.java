/*
 * Tests on a GroupPlayer started through HostGroup. They cover volume clamping and mute on the
 * ExoPlayer2 and NativePlayer entries of its players map, getChipId from a system property,
 * prependOnJsonList, and the values the DVB getters return without a tuner. The listener keeps the
 * ExoPlayer passed with onExoPlayerInitialized. This lets a test compare the volume that ExoPlayer
 * holds with the volume its wrapper reports.
 */
package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import com.galrezo.host.HostActivity;
import com.galrezo.nativeplayer.NativePlayer;
import com.galrezo.testsupport.HostGroup;
import com.galrezo.unifiedplayer.UnifiedPlayer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

/** Player volume on ExoPlayer2 and NativePlayer, and getChipId, prependOnJsonList and GroupPlayer's own defaults. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVolumeAndChipIdTest {
    private GroupPlayer group;
    private ExoPlayer exo;

    @Before
    public void setUp() {
        group = HostGroup.start(Robolectric.buildActivity(HostActivity.class).setup().get(), (name, args) -> {
            if (name.equals("onExoPlayerInitialized")) exo = (ExoPlayer) args[0];
        });
        // Running the looper for 100 ms lets the posted initialization finish, so exo is set
        // before any test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void volumeIsClampedAndMuteKeepsIt() {
        UnifiedPlayer exoPlayer = group.players.get("ExoPlayer2");
        // 1.5 is clamped to 1, and -0.5 below is clamped to 0, which the test reads straight from
        // ExoPlayer.
        exoPlayer.setVolume(1.5f);
        assertEquals(1f, exoPlayer.getVolume(), 0f);
        exoPlayer.setVolume(-0.5f);
        assertEquals(0f, exo.getVolume(), 0f);
        exoPlayer.setVolume(0.4f);
        // Mute sets ExoPlayer's own volume to 0, while the wrapper keeps reporting the 0.4 it
        // restores on unmute.
        exoPlayer.mute(true);
        assertTrue(exoPlayer.isMuted());
        assertEquals(0f, exo.getVolume(), 0f);
        assertEquals(0.4f, exoPlayer.getVolume(), 0f);
        exoPlayer.mute(false);
        assertEquals(0.4f, exo.getVolume(), 0f);

        NativePlayer nativePlayer = (NativePlayer) group.players.get("NativePlayer");
        ShadowMediaPlayer mediaPlayer = shadowOf(nativePlayer.mMediaPlayer);
        // NativePlayer clamps the same way: 7 reaches the shadow MediaPlayer's left channel as 1.
        nativePlayer.setVolume(7f);
        assertEquals(1f, mediaPlayer.getLeftVolume(), 0f);
        nativePlayer.setVolume(0.3f);
        nativePlayer.mute(true);
        // A volume set while muted is stored but not applied: the MediaPlayer stays at 0 and
        // receives 0.6 only when mute is turned off.
        nativePlayer.setVolume(0.6f);
        assertEquals(0f, mediaPlayer.getLeftVolume(), 0f);
        nativePlayer.mute(false);
        assertFalse(nativePlayer.isMuted());
        assertEquals(0.6f, mediaPlayer.getLeftVolume(), 0f);
    }

    @Test
    public void chipIdComesFromTheVerimatrixProperty() {
        assertEquals("", group.getChipId());
        ShadowSystemProperties.override("ro.verimatrix.chipid", "0123ABCD");
        assertEquals("0123ABCD", group.getChipId());
        // The chip id stays the same after switching the current player, so it does not come from
        // the player in use.
        group.setCurrPlayer("NativePlayer");
        assertEquals("0123ABCD", group.getChipId());
    }

    @Test
    public void jsonListGetsTheValueFirstAndDefaultsAnswerWithoutDvb() {
        // The value is lowercased and put first: "EN" with ["de", "fr"] gives ["en", "de", "fr"].
        // A value already at the front leaves the list as it is, an empty list gets just the
        // value, and an empty value changes nothing. The output always separates items with a
        // comma and a space.
        assertEquals("[\"en\", \"de\", \"fr\"]", group.prependOnJsonList("[\"de\", \"fr\"]", "EN"));
        assertEquals("[\"en\", \"de\"]", group.prependOnJsonList("[\"en\", \"de\"]", "en"));
        assertEquals("[\"de\"]", group.prependOnJsonList("[]", "de"));
        assertEquals("[\"fr\"]", group.prependOnJsonList("[\"fr\"]", ""));

        // Without DVB, each getter answers with its fixed default: an empty string, "-1", -1, an
        // empty list, false or 0.
        assertEquals("", group.getExtendedSignalStatus());
        assertEquals("-1", group.getDvbtFrequencyRange(0));
        assertEquals(-1, group.getCurrentProgramType());
        assertTrue(group.getProgramList().isEmpty());
        assertTrue(group.getDvbtRegions().isEmpty());
        assertFalse(group.setDvbtRegion(1));
        assertFalse(group.isDVBReady());
        assertFalse(group.isTimeShiftStarted());
        assertEquals(0, group.getFrequency());
        // Concatenating the three string getters checks in one assertion that each of them is
        // empty.
        assertEquals("", group.getCAInfo() + group.getLoaderStatus() + group.getEpgForDay(0, "x"));
    }
}
