/*
 * Robolectric tests that start a GroupPlayer in a HostActivity as the host does, then check the
 * view tree and z order it builds. The player group sits under the Qt layout in the content view,
 * and the Qt surface is ordered on top. Later calls move, hide, reuse and reorder those views.
 * Each test begins from the state setUp leaves once the main looper has run past the delayed
 * re-adding of the Qt layout. The tests find the player view and the shutter by their z values
 * through childAtZ, not by id.
 */
package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.galrezo.host.HostActivity;
import com.galrezo.unifiedplayer.PlayerViewGroup;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Group start and layout: the player group in the Qt host's window. */
@RunWith(RobolectricTestRunner.class)
public class GroupLayoutTest {
    private HostActivity activity;
    private GroupPlayer player;

    @Before
    public void startAsTheHostDoes() {
        // setup() takes the activity through create, start and resume, so its content view and Qt
        // views exist before GroupPlayer attaches to them.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        player = new GroupPlayer(100, activity, false);
        player.initPlayers("");
        // the Qt layout is put back one second after the request
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void initPlayersPutsTheGroupUnderTheQtLayout() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        PlayerViewGroup group = player.mPlayerGroup;
        // Child order is drawing order: the group at index 0 draws first and the Qt layout at
        // index 1 draws above it.
        assertEquals(2, content.getChildCount());
        assertSame(group, content.getChildAt(0));
        assertSame(activity.qtLayout, content.getChildAt(1));
        assertSame(activity.qtLayout, activity.qtSurface.getParent());
        // The Qt layout at z 11 stays above the group, while the surface inside the layout has z 9
        // and is also ordered on top of the window.
        assertEquals(11f, activity.qtLayout.getZ(), 0f);
        assertEquals(9f, activity.qtSurface.getZ(), 0f);
        assertTrue(activity.qtSurface.isZOrderedOnTop());
        assertTrue(activity.qtLayout.getZ() > group.getZ());
        // NativePlayer's frame and ExoPlayer2's view are in the group
        assertNotNull(group.findViewById(com.galrezo.nativeplayer.R.id.nativePlayerFrameLayout));
        // ExoPlayer2's PlayerView is found as the group's child at z 1.
        assertTrue(childAtZ(group, 1f) instanceof PlayerView);
    }

    @Test
    public void groupMovesClampedShutterShowsAndHidesGroupIsReused() {
        PlayerViewGroup group = player.mPlayerGroup;
        // A left edge of -20 is clamped to 0, while top, width and height pass through unchanged,
        // as the expected margins below show.
        player.setSizeAndPosition(-20, 50, 640, 360);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) group.getLayoutParams();
        assertEquals(Arrays.asList(0, 50, 640, 360),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        // The shutter is the group's child at z 4 and starts INVISIBLE, not GONE.
        View shutter = childAtZ(group, 4f);
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        group.showShutter();
        assertEquals(View.VISIBLE, shutter.getVisibility());
        group.hideShutter();
        assertEquals(View.INVISIBLE, shutter.getVisibility());

        group.hide();
        assertEquals(View.GONE, group.getVisibility());
        group.show();
        assertEquals(View.VISIBLE, group.getVisibility());

        // A second GroupPlayer with another id gets the same group object and adds no third child
        // to the content view.
        assertSame(group, new GroupPlayer(101, activity, false).mPlayerGroup);
        assertEquals(2, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void webViewComesToFrontSendViewToBackRaisesTheQtSurfaceAndResizeModeReachesThePlayerView() {
        WebView webView = new WebView(activity);
        activity.qtLayout.addView(webView);
        // Bringing a web view to the front turns off the surface's on-top ordering and gives the
        // web view z 10, one above the surface in the same layout. The 1500 ms idle lets the
        // delayed re-adding of the Qt layout run, and the layout is still at index 1 afterwards.
        player.repositionWebViewToFront(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(activity.qtSurface.isZOrderedOnTop());
        assertEquals(10f, webView.getZ(), 0f);
        assertSame(activity.qtLayout, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(1));

        // Sending the view back sets the surface on top again within 100 ms of looper time.
        player.sendViewToBack(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.qtSurface.isZOrderedOnTop());

        PlayerView playerView = (PlayerView) childAtZ(player.mPlayerGroup, 1f);
        // false selects RESIZE_MODE_FILL and true selects RESIZE_MODE_FIT on the PlayerView
        // itself.
        player.setResizeMode(false);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        player.setResizeMode(true);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
    }

    @Test
    public void delayedRepositionThatFindsNoQtLayoutLeavesThePlayersShown() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The Qt layout is taken out of the content view right after this call, so when the
        // delayed step runs it finds none, and the group must still end up VISIBLE.
        player.mPlayerGroup.removeAndAddQtLayout(content, false);
        content.removeView(activity.qtLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, player.mPlayerGroup.getVisibility());
    }

    /** The first direct child at the given z, or null. */
    private static View childAtZ(FrameLayout group, float z) {
        // The z values are compared exactly as floats, and the lowest index wins when two children
        // share a z.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getZ() == z) return group.getChildAt(i);
        }
        return null;
    }
}
