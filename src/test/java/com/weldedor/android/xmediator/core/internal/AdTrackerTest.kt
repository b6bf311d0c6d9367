/*
 * Checks the ad cache and its metrics against each other: the repository and the debugger both
 * report to one tracker, so adds, takes and empty show attempts all land in the same per-type
 * snapshot. Time moves only through after(), which steps Robolectric's clock, so every duration
 * asserted is an exact sum of those steps. The tests cover show order with expiry on read, one
 * scripted session traced into a full snapshot, and which fields stay null when nothing was
 * measured.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.os.SystemClock
import com.weldedor.android.xmediator.core.internal.AdEvent.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty tracker and
     * cache.
     */
    private val tracker = AdTracker()
    private val repository = AdRepository(tracker)
    private val debugger = AdDebugger(repository, tracker)
    private val type = AdType.Interstitial

    private fun after(millis: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(millis))

    private fun ad(ecpm: Double) = CachedAd("net", ecpm, priority = 1, expiresAt = Long.MAX_VALUE)

    @Test
    fun cacheIsKeptInShowOrderAndExpiredAdsLeaveWhenRead() {
        repository.add(type, CachedAd("low", 1.0, priority = 1, expiresAt = Long.MAX_VALUE))
        repository.add(type, CachedAd("urgent", 0.5, priority = 2, expiresAt = Long.MAX_VALUE))
        repository.add(type, CachedAd("high", 3.0, priority = 1, expiresAt = Long.MAX_VALUE))
        // Expires 1,000 ms from now; after(1_000) reaches that instant exactly and the ad is then
        // gone, so an ad counts as expired once the clock equals expiresAt.
        repository.add(type, CachedAd("stale", 9.0, priority = 3, expiresAt = SystemClock.elapsedRealtime() + 1_000))
        // Higher priority comes first, then higher eCPM within a priority: high (3.0) leads low
        // (1.0) though it was added later.
        assertEquals(listOf("stale", "urgent", "high", "low"), repository.cached(type).map { it.source })

        after(1_000)

        // The stale ad, still first in order, is removed and counted as expired on this read
        // instead of being returned.
        assertEquals("urgent", repository.take(type)?.source)
        assertEquals(listOf("high", "low"), repository.cached(type).map { it.source })
        val flow = tracker.snapshots().getValue(type).cacheFlow
        assertEquals(listOf(4, 1, 1), listOf(flow.added, flow.used, flow.expired))
        assertEquals(9.0, flow.lostEcpmAverage!!, 0.0)
    }

    @Test
    fun everyGroupIsComputedFromTheRecordedEvents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        tracker.record(type, AdEvent.LoadRequested) // deferred: the cache is empty
        after(100)
        tracker.record(type, AdEvent.WaterfallAttempt("A", Outcome.NO_FILL, latency = 100))
        after(200)
        tracker.record(type, AdEvent.WaterfallAttempt("B", Outcome.FILL, latency = 200, ecpm = 2.0))
        repository.add(type, ad(2.0)) // first ad at 300, resolving the request after 300
        tracker.record(type, AdEvent.LoadRequested) // served at once
        after(1_000)
        repository.take(type) // used: empty from 1300, idle as no request waits
        after(200)
        tracker.record(type, AdEvent.RetryScheduled(delay = 500)) // while empty
        after(300)
        tracker.record(type, AdEvent.LoadRequested) // deferred at 1800, idle ends after 500
        after(200)
        repository.add(type, ad(4.0)) // episode of 700 ends, request resolved after 200
        tracker.record(type, AdEvent.RetryReset)
        tracker.record(type, AdEvent.RetryScheduled(delay = 1_000))
        after(500)
        // Taking with a Dropped event counts the ad as dropped, not used, and its 4.0 eCPM becomes
        // the lost average below.
        repository.take(type) { AdEvent.Dropped(it.ecpm) } // empty again from 2500, idle
        after(500)
        tracker.record(type, AdEvent.WaterfallAttempt("A", Outcome.FAILURE, latency = 300))
        tracker.record(type, AdEvent.LoadRequested) // pending from 3000, idle ends after 500
        after(500)
        ShadowAlertDialog.reset()
        debugger.showAd(activity, type) // nothing to show
        // With nothing cached no dialog opens; the attempt counts as the one empty show attempt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Empty episodes run from 1300 to 2000 (700) and from 2500 to the current 3500 (1000,
        // still open): total 1700, max 1000. Their idle parts, 1300 to 1800 and 2500 to 3000, give
        // 1000. The wait before the first ad is no episode. Averages: added eCPM (2+4)/2, A's
        // latency (100+300)/2, request waits (300+200)/2. Retry waits sum to 500+1000, but only
        // the 500 scheduled while the cache was empty counts as waitWhileEmpty.
        assertEquals(
            MetricsSnapshot(
                starvation = MetricsSnapshot.Starvation(
                    firstAdLatency = 300, emptyEpisodes = 2, emptyTimeTotal = 1_700, emptyTimeMax = 1_000, emptyTimeIdle = 1_000,
                ),
                cacheFlow = MetricsSnapshot.CacheFlow(
                    added = 2, used = 1, expired = 0, dropped = 1,
                    addedEcpmAverage = 3.0, addedEcpmMin = 2.0, addedEcpmMax = 4.0, lostEcpmAverage = 4.0,
                ),
                waterfall = MetricsSnapshot.Waterfall(
                    attempts = 3, fills = 1, noFills = 1, failures = 1,
                    bySource = mapOf(
                        "A" to SourceMetrics(2, 0, 1, 1, 200.0, 300, null, null, null),
                        "B" to SourceMetrics(1, 1, 0, 0, 200.0, 200, 2.0, 2.0, 2.0),
                    ),
                ),
                retry = MetricsSnapshot.Retry(activations = 2, waitTotal = 1_500, waitWhileEmpty = 500, maxDelay = 1_000, resets = 1),
                loadDemand = MetricsSnapshot.LoadDemand(
                    requests = 4, deferred = 3, pending = 1, resolutionWaitAverage = 250.0, resolutionWaitMax = 300, iafResolutions = 1,
                ),
                showDemand = MetricsSnapshot.ShowDemand(emptyAttempts = 1),
            ),
            tracker.snapshots().getValue(type),
        )
    }

    @Test
    fun whatWasNotMeasuredIsNullAndUntouchedTypesHaveNoSnapshot() {
        tracker.record(type, AdEvent.LoadRequested)
        after(100)

        val snapshot = tracker.snapshots()
        assertEquals(setOf(type), snapshot.keys)
        with(snapshot.getValue(type)) {
            // The wait before any ad is no empty episode, so the total is 0 while firstAdLatency
            // and the max stay null.
            assertEquals(listOf(null, null, 0L), listOf(starvation.firstAdLatency, starvation.emptyTimeMax, starvation.emptyTimeTotal))
            assertEquals(listOf(null, null), listOf(cacheFlow.addedEcpmAverage, cacheFlow.lostEcpmAverage))
            assertEquals(listOf(null, null), listOf(retry.waitTotal, retry.maxDelay))
            assertEquals(listOf(null, null), listOf(loadDemand.resolutionWaitAverage, loadDemand.resolutionWaitMax))
            assertEquals(1, loadDemand.pending)
        }
    }
}
