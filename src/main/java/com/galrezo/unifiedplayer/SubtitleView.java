/*
 * Parses a SubRip file into timed cues and shows the one covering the player's position as white,
 * shadowed text along the bottom. setPlayer gives the position source. setSubSource fills the cue
 * list and starts a loop on the main looper that polls that position. setUseExternalSubs decides
 * whether the loop may show anything, and clear stops it.
 */
package com.galrezo.unifiedplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows an external SRT subtitle over NativePlayer's surface: the cue for the player's current
 * position, checked every 200 ms while external subtitles are in use.
 */
public class SubtitleView extends TextView {
    private static final String TAG = "[UniqTV-subtitleView]";
    /**
     * Groups 1 to 4 are the start's hours, minutes, seconds and fraction, and groups 5 to 8 are
     * the end's; the fraction may follow a comma or a dot.
     */
    private static final Pattern TIMING =
            Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    /**
     * start and end are milliseconds from toMs, and showCue treats the span as half-open.
     */
    private static class Cue {
        long start;
        long end;
        String text;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Cue> mCues = new ArrayList<>();
    private MediaPlayer mPlayer;
    private boolean mUseExternalSubs = false;

    /**
     * Reposts itself after every showCue, so once posted it runs every 200 ms until
     * removeCallbacks in clear or setSubSource.
     */
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            showCue();
            mHandler.postDelayed(this, 200);
        }
    };

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
        setShadowLayer(2, 1, 1, Color.BLACK);
    }

    public void setPlayer(MediaPlayer player) {
        mPlayer = player;
    }

    /**
     * Reads the SRT file at path; mime is taken as SubRip. Cues show from now on.
     */
    public void setSubSource(String path, String mime) {
        Log.d(TAG, "setSubSource " + path + " " + mime);
        mCues.clear();
        // CRs are dropped first so CRLF files split the same way; a blank or whitespace-only line
        // ends a block.
        String[] blocks = UnifiedPlayer.readFromFile(path, "UTF-8").replace("\r", "").split("\n\\s*\n");
        for (String block : blocks) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                // The first line holding a timing opens the cue. Lines before it, such as the cue
                // number, are skipped, and a block with no timing adds nothing.
                if (!m.find()) continue;
                Cue cue = new Cue();
                cue.start = toMs(m, 1);
                cue.end = toMs(m, 5);
                StringBuilder text = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(lines[j]);
                }
                cue.text = text.toString();
                mCues.add(cue);
                // One cue per block, since every line after the timing was taken as its text.
                break;
            }
        }
        Log.d(TAG, "Subtitle cues read: " + mCues.size());
        // Removing first keeps a single loop; posting twice without it would start two loops that
        // each repost.
        mHandler.removeCallbacks(mUpdate);
        mHandler.post(mUpdate);
    }

    public void setUseExternalSubs(boolean use) {
        mUseExternalSubs = use;
        if (!use) setText("");
    }

    /**
     * Drops the cues and the text, and stops following the player.
     */
    public void clear() {
        mHandler.removeCallbacks(mUpdate);
        mCues.clear();
        setText("");
    }

    /**
     * Example: 01:02:03,456 gives 3600000 + 120000 + 3000 + 456 = 3723456.
     */
    private static long toMs(Matcher m, int group) {
        return Long.parseLong(m.group(group)) * 3600000L
                + Long.parseLong(m.group(group + 1)) * 60000L
                + Long.parseLong(m.group(group + 2)) * 1000L
                + Long.parseLong(m.group(group + 3));
    }

    private void showCue() {
        if (!mUseExternalSubs || mPlayer == null) return;
        long pos;
        try {
            // MediaPlayer throws here in states that have no position; the tick is skipped and the
            // old text stays.
            pos = mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return;
        }
        String text = "";
        for (Cue cue : mCues) {
            // The end is exclusive, so a 1000 to 2000 cue shows at 1999 but not at 2000. With
            // overlapping cues the earlier one in the file wins.
            if (pos >= cue.start && pos < cue.end) {
                text = cue.text;
                break;
            }
        }
        // Comparing first avoids calling setText five times a second with the same text; no
        // matching cue clears it.
        if (!text.contentEquals(getText())) setText(text);
    }
}
