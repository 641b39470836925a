// Stand-in for the Qt host's QtSurface: the SurfaceView that Qt draws its UI on, inside QtLayout.
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A bare SurfaceView here, while Qt's QtSurface forwards surface events to native Qt.
 */
public class QtSurface extends SurfaceView {
    public QtSurface(Context context) {
        super(context);
    }
}
