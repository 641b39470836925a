package com.galrezo.groupplayer;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.widget.FrameLayout;
import com.galrezo.host.HostActivity;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchH1Test {
    @Test
    public void t() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        GroupPlayer group = new GroupPlayer(100, activity, false);
        group.playerGroupListener = (GroupPlayer.GroupPlayerListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {GroupPlayer.GroupPlayerListener.class}, (p, m, a) -> null);
        group.initPlayers("");
        UnifiedPlayer exo = group.players.get("ExoPlayer2");
        exo.activate();
        exo.setSizeAndPosition(-5, 20, 640, 360);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) group.mPlayerGroup.getLayoutParams();
        System.out.println("SCRATCH " + p.leftMargin + " " + p.topMargin + " " + p.width + " " + p.height);
    }
}
