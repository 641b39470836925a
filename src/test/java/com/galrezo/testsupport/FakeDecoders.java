/*
 * Makes Robolectric report an H.264 decoder and an AAC decoder, so ExoPlayer's codec lookup finds
 * them. For each MIME type, register builds a MediaCodecInfo with one profile and level, adds it
 * to the shadow codec list, and installs a shadow decoder under the same name whose Codec turns
 * each input buffer into output. Video bytes are copied through unchanged; audio input is thrown
 * away and replaced by silent PCM sized from the configured channel count. setUp calls register
 * before it builds the player.
 */
package com.galrezo.testsupport;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Registers pass-through H.264 and AAC decoders with Robolectric, so ExoPlayer's renderers take
 * the sample media's tracks and its clock runs on a stream of unknown length (udp).
 */
public final class FakeDecoders {
    private FakeDecoders() {}

    public static void register() {
        // ExoPlayer keeps the decoders it has looked up in a static cache that outlives each test
        MediaCodecUtil.clearDecoderInfoCache();
        // Advertises AVC High profile at level 5.1; the lambda copies each whole input buffer into
        // the output buffer.
        add(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)},
                (in, out) -> out.put(in));
        add(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)}, new AacToSilence());
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    private static void add(String mime, CodecProfileLevel[] levels, ShadowMediaCodec.CodecConfig.Codec codec) {
        // For example, "video/avc" becomes "fake.decoder.video.avc"; the codec list entry and the
        // shadow decoder are tied together only through this shared name.
        String name = "fake.decoder." + mime.replace('/', '.');
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setProfileLevels(levels);
        // Only video capabilities get a color format (flexible YUV 4:2:0); audio capabilities get
        // none.
        if (mime.startsWith("video/")) caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
        // Input and output buffers are 100,000 bytes each, so every access unit, and every copied
        // video frame, has to fit in that size.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }

    /** Each AAC frame becomes 1024 silent 16-bit PCM samples per channel. */
    private static class AacToSilence implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Stays at 2 until onConfigured reads the channel count from the format.
         */
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Moving position to limit marks the whole AAC frame as consumed.
            in.position(in.limit());
            // For stereo, 1024 × 2 bytes × 2 channels gives 4096 zero bytes per frame.
            out.put(new byte[1024 * 2 * channels]);
        }
    }
}
