/*
 * Callbacks HomeWatcher makes for home, recent-apps and global-key broadcasts.
 */
package com.galrezo.digicon;

public interface OnHomePressedListener {
    public void onHomePressed();
    public void onHomeLongPressed();
    public void onColorKeyPressed(String btnName);
}
