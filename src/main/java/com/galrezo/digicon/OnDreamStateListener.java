/*
 * Callbacks for when dreaming starts and when it stops.
 */
package com.galrezo.digicon;

public interface OnDreamStateListener {
    void onDreamingStarted();
    void onDreamingStopped();
}
