/*
 * Checks that the process start time recorded by the bootstrap provider and the current time share
 * one elapsed-realtime clock in nanoseconds.
 */
package com.zm.launchtracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTrackerTest {
    @Test
    fun processStartIsRecordedBeforeNowAndNowFollowsTheClock() {
        // The system creates the manifest's providers at process start; Robolectric leaves that out.
        Robolectric.setupContentProvider(BootstrapProvider::class.java)
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        val start = LaunchTracker.getProcessStartElapsedRealtimeNanos()
        val now = LaunchTracker.nowElapsedRealtimeNanos()
        assertTrue("the provider ran at process start", start > 0)
        // 40 ms of shadow clock is 40,000,000 ns, so start was taken when the provider ran, and
        // now reads the same clock.
        assertEquals(40_000_000, now - start)

        ShadowSystemClock.advanceBy(Duration.ofMillis(250))

        assertEquals(now + 250_000_000, LaunchTracker.nowElapsedRealtimeNanos())
    }
}
