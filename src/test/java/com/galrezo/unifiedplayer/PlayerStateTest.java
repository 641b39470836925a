/*
 * Checks that PlayerState.getState gives each state code its display name, including "Error" for
 * ErrorState and "Unknown" for UnknownStatus. Playing | Paused is expected to match no state and
 * to give "HaveNoIdea".
 */
package com.galrezo.unifiedplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerStateTest {
    @Test
    public void namesEachStateAndNothingElse() {
        int[] codes = {PlayerState.NoMedia, PlayerState.Playing, PlayerState.Paused, PlayerState.Stopped,
                PlayerState.Loading, PlayerState.ErrorState, PlayerState.EndOfMedia,
                PlayerState.UnknownStatus, PlayerState.Locked, PlayerState.Parental,
                PlayerState.Playing | PlayerState.Paused};
        String[] names = {"NoMedia", "Playing", "Paused", "Stopped", "Loading", "Error", "EndOfMedia",
                "Unknown", "Locked", "Parental", "HaveNoIdea"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(names[i], PlayerState.getState(codes[i]));
        }
    }
}
