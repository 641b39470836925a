// Stand-in for the NPAW Valeria SDK's CatchUpListener (com.npaw.valeria.media3exoplayer): the
// callbacks the SDK gives the app when a live RTP stream has to catch up with the live edge.
package com.npaw.valeria.media3exoplayer;

public interface CatchUpListener {
    void onCatchUpStart(float speed, long wallclockTime);

    void onCatchUpStop();

    void onCatchUpProgress(long wallClockTime);
}
