// Stand-in for the Qt host's C++ side of GroupPlayer's native methods: a Robolectric shadow that
// hands each call, with its arguments (the last one the GroupPlayer's id), to NativeSide. Name it
// in @Config(shadows = ...).
package com.galrezo.host;

import androidx.media3.exoplayer.ExoPlayer;

import com.galrezo.groupplayer.GroupPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric sends each native method of GroupPlayer to the method here with the same name and
 * parameters. Each one only records the call in NativeSide and returns, so none of the Qt host's
 * own handling of the event happens and nothing is passed back to GroupPlayer.
 */
@Implements(GroupPlayer.class)
public class ShadowGroupPlayer {
    @RealObject
    private GroupPlayer groupPlayer;

    @Implementation
    protected void onPositionUpdateNative(int pos, long id) {
        NativeSide.receive(groupPlayer, "onPositionUpdateNative", pos, id);
    }

    @Implementation
    protected void onDurationChangedNative(int duration, long id) {
        NativeSide.receive(groupPlayer, "onDurationChangedNative", duration, id);
    }

    @Implementation
    protected void onStateChangedOttNative(int state, long id) {
        NativeSide.receive(groupPlayer, "onStateChangedOttNative", state, id);
    }

    @Implementation
    protected void onStateChangedNative(int state, long id) {
        NativeSide.receive(groupPlayer, "onStateChangedNative", state, id);
    }

    @Implementation
    protected void onSearchProgressNative(int percent, long id) {
        NativeSide.receive(groupPlayer, "onSearchProgressNative", percent, id);
    }

    @Implementation
    protected void onDvbChannelListChangedNative(long id) {
        NativeSide.receive(groupPlayer, "onDvbChannelListChangedNative", id);
    }

    @Implementation
    protected void onStartScanFinishedNative(long id) {
        NativeSide.receive(groupPlayer, "onStartScanFinishedNative", id);
    }

    @Implementation
    protected void onStopScanFinishedNative(long id) {
        NativeSide.receive(groupPlayer, "onStopScanFinishedNative", id);
    }

    @Implementation
    protected void onChannelDeletionFinishedNative(long id) {
        NativeSide.receive(groupPlayer, "onChannelDeletionFinishedNative", id);
    }

    @Implementation
    protected void onIrdetoErrorHideNative(long id) {
        NativeSide.receive(groupPlayer, "onIrdetoErrorHideNative", id);
    }

    @Implementation
    protected void onIrdetoErrorShowNative(String message, long id) {
        NativeSide.receive(groupPlayer, "onIrdetoErrorShowNative", message, id);
    }

    @Implementation
    protected void onOsmMessageNative(int category, String info, long long1, String msg, long id) {
        NativeSide.receive(groupPlayer, "onOsmMessageNative", category, info, long1, msg, id);
    }

    @Implementation
    protected void onNITScanNative(int frequency, long id) {
        NativeSide.receive(groupPlayer, "onNITScanNative", frequency, id);
    }

    @Implementation
    protected void onRebootEventNative(long id) {
        NativeSide.receive(groupPlayer, "onRebootEventNative", id);
    }

    @Implementation
    protected void onTuneToChannelEventNative(String channelData, long id) {
        NativeSide.receive(groupPlayer, "onTuneToChannelEventNative", channelData, id);
    }

    @Implementation
    protected void onDvbPlayerActivatedNative(long id) {
        NativeSide.receive(groupPlayer, "onDvbPlayerActivatedNative", id);
    }

    @Implementation
    protected void onExoPlayerInitializedNative(ExoPlayer player, long id) {
        NativeSide.receive(groupPlayer, "onExoPlayerInitializedNative", player, id);
    }

    @Implementation
    protected void onScanFrequencyChangedNative(int frequency, long id) {
        NativeSide.receive(groupPlayer, "onScanFrequencyChangedNative", frequency, id);
    }

    @Implementation
    protected void onProgramAddedNative(String prgName, int frequency, int serviceId, long id) {
        NativeSide.receive(groupPlayer, "onProgramAddedNative", prgName, frequency, serviceId, id);
    }

    @Implementation
    protected void onVideoRenditionChangedNative(String uddsMetadata, long id) {
        NativeSide.receive(groupPlayer, "onVideoRenditionChangedNative", uddsMetadata, id);
    }

    @Implementation
    protected void onErrorNative(int errorCode, String extra, long id) {
        NativeSide.receive(groupPlayer, "onErrorNative", errorCode, extra, id);
    }

    @Implementation
    protected void onPlayerUuidChangedNative(String uuid, long id) {
        NativeSide.receive(groupPlayer, "onPlayerUuidChangedNative", uuid, id);
    }

    @Implementation
    protected void onTtxExistsStatusNative(boolean status, long id) {
        NativeSide.receive(groupPlayer, "onTtxExistsStatusNative", status, id);
    }

    @Implementation
    protected void onRescanEventNative(long id) {
        NativeSide.receive(groupPlayer, "onRescanEventNative", id);
    }

    @Implementation
    protected void onSearchTriggerNative(int startFreq, int endFreq, int modulation, int filter, long id) {
        NativeSide.receive(groupPlayer, "onSearchTriggerNative", startFreq, endFreq, modulation, filter, id);
    }

    @Implementation
    protected void onSearchNative(boolean status, long id) {
        NativeSide.receive(groupPlayer, "onSearchNative", status, id);
    }

    @Implementation
    protected void onCAEventNative(String ca, long id) {
        NativeSide.receive(groupPlayer, "onCAEventNative", ca, id);
    }

    @Implementation
    protected void onEpgChannelCollectedNative(String title, String displayNumber, int serviceId, int programmesCount, long id) {
        NativeSide.receive(groupPlayer, "onEpgChannelCollectedNative", title, displayNumber, serviceId, programmesCount, id);
    }

    @Implementation
    protected void onTimeShiftStatusNative(int mode, long id) {
        NativeSide.receive(groupPlayer, "onTimeShiftStatusNative", mode, id);
    }

    @Implementation
    protected void onEpgChannelDataCollectedNative(int dataType, String rawData, long id) {
        NativeSide.receive(groupPlayer, "onEpgChannelDataCollectedNative", dataType, rawData, id);
    }

    @Implementation
    protected void onMmiMessageNative(int code, String text, long id) {
        NativeSide.receive(groupPlayer, "onMmiMessageNative", code, text, id);
    }

    @Implementation
    protected void onChipIdChangedNative(String chipID, long id) {
        NativeSide.receive(groupPlayer, "onChipIdChangedNative", chipID, id);
    }

    @Implementation
    protected void onEpgCollected(long id) {
        NativeSide.receive(groupPlayer, "onEpgCollected", id);
    }

    @Implementation
    protected void onSupportedNative(boolean isSupported, long id) {
        NativeSide.receive(groupPlayer, "onSupportedNative", isSupported, id);
    }
}
