/*
 * Builds GroupPlayer 100 on the given activity and replaces its listener with a dynamic proxy that
 * forwards each call's method name and arguments to the caller's consumer and returns null. The
 * listener is in place before initPlayers, so events raised while the players are made are already
 * captured.
 */
package com.galrezo.testsupport;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.host.HostActivity;

import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

/** GroupPlayer 100 in the host activity, set up as the Qt host does it. */
public final class HostGroup {
    private HostGroup() {}

    /** Each listener call goes to calls as its method name and arguments; then the players are made. */
    public static GroupPlayer start(HostActivity activity, BiConsumer<String, Object[]> calls) {
        GroupPlayer player = new GroupPlayer(100, activity, false);
        player.playerGroupListener = (GroupPlayer.GroupPlayerListener) Proxy.newProxyInstance(
                HostGroup.class.getClassLoader(), new Class<?>[] {GroupPlayer.GroupPlayerListener.class},
                (proxy, method, args) -> {
                    calls.accept(method.getName(), args);
                    return null;
                });
        player.initPlayers("");
        return player;
    }
}
