// Stand-in for the Qt host's activity: its content holds a QtLayout with a QtSurface, as the Qt
// application lays out its window before it creates GroupPlayer.
package com.galrezo.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

public class HostActivity extends Activity {
    public QtLayout qtLayout;
    public QtSurface qtSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qtLayout = new QtLayout(this);
        qtSurface = new QtSurface(this);
        qtLayout.addView(qtSurface);
        ((FrameLayout) findViewById(android.R.id.content)).addView(qtLayout);
    }
}
