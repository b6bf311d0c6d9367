/*
 * Gives the current elapsed-realtime clock in nanoseconds and a process-start value read from
 * BootstrapProvider, for callers to compare.
 */
package com.zm.launchtracker;

import android.os.SystemClock;

public final class LaunchTracker {
    private LaunchTracker() {
    }

    public static long getProcessStartElapsedRealtimeNanos() {
        return BootstrapProvider.PROCESS_START_NS;
    }

    public static long nowElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
