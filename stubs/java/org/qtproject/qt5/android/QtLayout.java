// Stand-in for the Qt host's QtLayout: the view group that the Qt application puts in the
// activity's content and that holds its QtSurface. Only what PlayerViewGroup needs: a ViewGroup.
package org.qtproject.qt5.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * This stub is a FrameLayout, while Qt's QtLayout is a ViewGroup that places children at absolute
 * positions.
 */
public class QtLayout extends FrameLayout {
    public QtLayout(Context context) {
        super(context);
    }
}
