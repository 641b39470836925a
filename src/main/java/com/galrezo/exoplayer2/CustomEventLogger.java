/*
 * Subclasses media3's EventLogger only to fix its log tag; which events are logged and how they
 * are formatted is left to the base class.
 */
package com.galrezo.exoplayer2;

import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;

/**
 * Logs the player's events under the ExoPlayer2 tag.
 */
public class CustomEventLogger extends EventLogger {
    private static final String TAG = "[UniqTV-exoPlayer2-events]";

    public CustomEventLogger(MappingTrackSelector trackSelector) {
        super(trackSelector, TAG);
    }
}
