// Stand-in for the Qt host's part of a run: what the Qt application does with GroupPlayer, and no
// more. Not a test (surefire runs it only when named):
//   mvn -q test -Dtest=QtHostExample -Durl=http://127.0.0.1:8000/sample.ts [-Dseconds=8]
// It lays out HostActivity as Qt lays out its window, creates GroupPlayer with id 100 and a
// listener that prints every event, starts the players, plays the url, runs the main looper for
// some seconds while events print, prints the audio and subtitle lists, and stops.
package com.galrezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.unifiedplayer.PlayerState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGroupPlayer.class, ShadowIntentReceiver.class, ShadowPermissionsObserver.class})
public class QtHostExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "");
        int seconds = Integer.getInteger("seconds", 8);
        System.out.println("host: playing " + url + " for " + seconds + " s");

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        GroupPlayer player = new GroupPlayer(100, activity, false);
        player.setPlayerGroupListener(printingListener());
        player.initPlayers("");
        player.play(url);
        runMainLooper(seconds * 1000L);

        System.out.println("host: audio languages " + player.getAudioLanguages());
        System.out.println("host: subtitle languages " + player.getSubtitleLanguages());
        player.stop();
        runMainLooper(500);
        System.out.println("host: stopped");
    }

    /** A GroupPlayerListener that prints each event with its arguments (states also by name). */
    private static GroupPlayer.GroupPlayerListener printingListener() {
        InvocationHandler printer = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                String text = method.getName() + (args == null ? "()" : Arrays.toString(args));
                if (method.getName().equals("onStateChanged"))
                    text += " " + PlayerState.getState((Integer) args[0]);
                System.out.println("event: " + text);
                return null;
            }
        };
        return (GroupPlayer.GroupPlayerListener) Proxy.newProxyInstance(
                GroupPlayer.GroupPlayerListener.class.getClassLoader(),
                new Class<?>[] {GroupPlayer.GroupPlayerListener.class}, printer);
    }

    /** Runs the main looper in steps of 100 ms, keeping its clock about level with real time. */
    private static void runMainLooper(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
