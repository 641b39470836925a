package com.galrezo.testsupport;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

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
        add(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)});
        add(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)});
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    private static void add(String mime, CodecProfileLevel[] levels) {
        String name = "fake.decoder." + mime.replace('/', '.');
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }
}
