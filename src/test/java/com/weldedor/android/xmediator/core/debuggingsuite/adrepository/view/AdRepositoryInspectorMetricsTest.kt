/*
 * Drives the inspector screen's metrics dialog over the shared singletons. The test records events
 * for several types, opens the dialog, and checks the format spinner and the texts of the six
 * cards for each type. It also checks that refreshing picks up new events, and that the shown type
 * stays selected by type when another type appears.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.internal.AdEvent
import com.weldedor.android.xmediator.core.internal.AdEvent.Outcome
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.CachedAd
import com.weldedor.android.xmediator.core.internal.ServiceLocator
import com.weldedor.android.xmediator.core.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdRepositoryInspectorMetricsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * These are the process singletons, so the events recorded here are what the dialog reads.
     */
    private val tracker = ServiceLocator.adTracker.value
    private val repository = ServiceLocator.adRepository.value

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openMetrics(): AlertDialog {
        activity.findViewById<View>(R.id.metricsButton).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /** The texts of each card, its title first. */
    private fun cards(dialog: AlertDialog) =
        dialog.findViewById<LinearLayout>(R.id.metricsContent).let { content ->
            (0 until content.childCount).map { content.getChildAt(it).texts() }
        }

    @Test
    fun showsEachTypesSnapshotInSixCards() {
        AdRepositoryInspectorScreen.showIn(activity)
        assertEquals("No metrics are available yet.", shadowOf(openMetrics()).message)

        // Rewarded gets only a load request while empty, which makes one request that is both
        // deferred and pending.
        tracker.record(AdType.Rewarded, AdEvent.LoadRequested)
        tracker.record(AdType.Interstitial, AdEvent.WaterfallAttempt("net-a", Outcome.FILL, latency = 1_500, ecpm = 2.0))
        // The test expects a time to first ad of 0 ms because no time passes between the attempt
        // and the add; Long.MAX_VALUE keeps the ad from expiring.
        repository.add(AdType.Interstitial, CachedAd("net-a", 2.0, priority = 1, expiresAt = Long.MAX_VALUE))
        // Recorded while one ad is cached: one activation with a 90000 ms max delay, shown as 1.5
        // min, and nothing counted as waited while empty.
        tracker.record(AdType.Interstitial, AdEvent.RetryScheduled(delay = 90_000))
        val dialog = openMetrics()
        val spinner = dialog.findViewById<Spinner>(R.id.metricsFormatSpinner)
        // Rewarded was recorded first, yet Interstitial is listed first.
        assertEquals(listOf("Interstitial", "Rewarded"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        val interstitial = cards(dialog)
        assertEquals(listOf("Starvation", "Cache flow", "Waterfall", "Retry", "Load demand", "Show demand"), interstitial.map { it[0] })
        // Index 0 is each card's title; the cache never emptied, so there are no episodes.
        assertEquals(listOf("Time to first ad", "0 ms", "Empty episodes", "0"), interstitial[0].subList(1, 5))
        assertTrue(interstitial[1].containsAll(listOf("Ads added", "1", "Added · max", "$2.0", "Lost · average", "N/A")))
        // Indices 1 to 8 hold the overall counts. The per-source block starts at index 9 with the
        // source name, and 1500 ms shows as 1.50 s.
        assertEquals(
            listOf("net-a", "Attempts", "1", "Fills", "1", "No fills", "0", "Failures", "0", "Load latency · avg", "1.50 s"),
            interstitial[2].subList(9, 20),
        )
        assertTrue(interstitial[3].containsAll(listOf("Activations", "1", "Max delay", "1.5 min")))

        spinner.setSelection(1)
        idle()
        assertEquals(listOf("Requests", "1", "Deferred", "1", "Pending", "1"), cards(dialog)[4].subList(1, 7))

        tracker.record(AdType.Rewarded, AdEvent.EmptyShowAttempt)
        dialog.findViewById<View>(R.id.metricsRefreshButton).performClick()
        idle()
        // Refreshing keeps Rewarded selected and shows the new empty show attempt.
        assertEquals("Rewarded", spinner.selectedItem)
        assertEquals(listOf("Show demand", "Empty attempts", "1"), cards(dialog)[5])

        // A type that sorts first appears while the dialog is open: picks and refreshes keep the type shown.
        tracker.record(AdType.Banner, AdEvent.LoadRequested)
        spinner.setSelection(0)
        idle()
        // Position 0 still shows Interstitial, and equal texts show that its snapshot is
        // unchanged.
        assertEquals(interstitial, cards(dialog))
        repeat(2) {
            dialog.findViewById<View>(R.id.metricsRefreshButton).performClick()
            idle()
            assertEquals("Interstitial", spinner.selectedItem)
            assertEquals(interstitial, cards(dialog))
        }
    }
}
