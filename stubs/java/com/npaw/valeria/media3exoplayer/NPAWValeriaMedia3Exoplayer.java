// Stand-in for the NPAW Valeria SDK's entry class NPAWValeriaMedia3Exoplayer
// (com.npaw.valeria.media3exoplayer): createMediaSource builds a media source for a Valeria rtp://
// URL and takes the listener that hears of catch-up. This stand-in builds a progressive source on
// RtpDataSourceFactory and has no catch-up logic, so it never calls the listener.
package com.npaw.valeria.media3exoplayer;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public class NPAWValeriaMedia3Exoplayer {
    public static MediaSource createMediaSource(Uri uri, CatchUpListener listener) {
        return new ProgressiveMediaSource.Factory(new RtpDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(uri));
    }
}
