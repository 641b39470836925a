/*
 * Robolectric's paused main looper runs posted tasks only when a test advances it. waitFor
 * alternates idleFor, which moves the looper clock forward and runs due tasks on the calling
 * thread, with a real sleep that lets other threads get on with their work. It returns whether the
 * condition held before the deadline.
 */
package com.galrezo.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives Robolectric's paused main looper while a test waits for something. */
public final class MainLooper {
    private MainLooper() {}

    /** Idles the main looper 100 ms at a time, sleeping 20 ms between, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return waitFor(condition, timeoutMs, 100, 20);
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs, long idleMs, long sleepMs)
            throws InterruptedException {
        // The deadline is wall-clock time, not looper time; each round advances the looper by
        // idleMs while at least sleepMs of real time passes, so the looper clock falls behind real
        // time.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(sleepMs);
        }
        // A final check catches a condition that became true during the last sleep.
        return condition.getAsBoolean();
    }
}
