/*
 * Tests the bridge over the ad SDK stubs, which post every callback to the main looper, so nothing
 * is heard until idle() runs it. Each reported event is flattened into
 * "format/event/placement/code/message"; format 0 comes from interstitial calls and 1 from
 * rewarded ones, event 0 follows a successful load and 1 a failed one. The listener is set in
 * init, so each test instance records into its own events list.
 */
package com.zm.meta

import android.app.Activity
import android.os.Looper
import com.facebook.ads.AdSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MetaAdsBridgeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    init {
        MetaAdsBridge.setAdEventListener { format, event, placementId, errorCode, errorMessage ->
            events += "$format/$event/$placementId/$errorCode/$errorMessage"
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initializeAnswersOnTheMainThreadThenAtOnce() {
        val answers = mutableListOf<String>()
        MetaAdsBridge.initialize(activity, arrayOf("int-1", "rew-1")) { ok, message -> answers += "$ok $message" }
        // The stub posts its answer, so none arrives before the looper runs.
        assertTrue("the SDK answers later", answers.isEmpty())
        idle()
        assertEquals(listOf("true Initialized with 2 placement(s)"), answers)
        assertTrue(MetaAdsBridge.isInitialized(activity))

        MetaAdsBridge.initialize(activity, arrayOf("int-1")) { ok, message -> answers += "$ok $message" }
        // The second call answers at once, with no idle() needed.
        assertEquals("true Already initialized", answers.last())
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        MetaAdsBridge.loadInterstitial(activity, "int-1", null)
        // The stub marks the ad loaded only when its posted load callback runs.
        assertFalse("still loading", MetaAdsBridge.showInterstitial("int-1"))
        idle()
        assertTrue(MetaAdsBridge.showInterstitial("int-1"))
        idle()
        // A show adds two events after the load's, delivered only on the next idle().
        assertEquals(listOf("0/0/int-1/0/null", "0/3/int-1/0/null", "0/4/int-1/0/null"), events)
    }

    @Test
    fun rewardedLoadsShowsCompletesAndCloses() {
        MetaAdsBridge.loadRewarded(activity, "rew-1", "bid")
        idle()
        assertTrue(MetaAdsBridge.showRewarded("rew-1"))
        idle()
        // A rewarded show reports one more event, 5, between the interstitial's two.
        assertEquals(listOf("1/0/rew-1/0/null", "1/3/rew-1/0/null", "1/5/rew-1/0/null", "1/4/rew-1/0/null"), events)
    }

    @Test
    fun settingsReachTheSdk() {
        MetaAdsBridge.setTestMode(true)
        assertTrue(MetaAdsBridge.isTestMode(activity))
        MetaAdsBridge.setTestMode(false)
        assertFalse(MetaAdsBridge.isTestMode(activity))

        MetaAdsBridge.setLimitedDataUse(true)
        // Limited data use passes the single option LDU with country and state 0; turning it off
        // passes an empty array.
        assertArrayEquals(arrayOf("LDU"), setting("dataProcessingOptions"))
        assertEquals(listOf(0, 0), listOf(setting<Int>("dataProcessingCountry"), setting<Int>("dataProcessingState")))
        MetaAdsBridge.setLimitedDataUse(false)
        assertArrayEquals(arrayOf<String>(), setting("dataProcessingOptions"))
        MetaAdsBridge.setMixedAudience(true)
        assertEquals(true, setting("mixedAudience"))
        MetaAdsBridge.setUrlPrefix("staging")
        assertEquals("staging", setting("urlPrefix"))

        val token = MetaAdsBridge.getBidderToken(activity)
        assertTrue(token.isNotEmpty())
        // The same token comes back on every call.
        assertEquals(token, MetaAdsBridge.getBidderToken(activity))
    }

    /**
     * Reads a private static field of the stub AdSettings by reflection, so the names passed in
     * must match the stub's fields.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> setting(name: String): T =
        AdSettings::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T

    @Test
    fun showIsRefusedForUnknownAndUnloadedAdsAndAReloadDropsTheEarlierAd() {
        assertFalse(MetaAdsBridge.showInterstitial("unknown"))
        MetaAdsBridge.loadRewarded(activity, "rew-2", null)
        MetaAdsBridge.loadRewarded(activity, "rew-2", null)
        idle()
        // Both loads were queued before idle(), yet one loaded event arrives, so the first ad
        // stops reporting once replaced.
        assertEquals("only the reload answers", listOf("1/0/rew-2/0/null"), events)
        MetaAdsBridge.unloadRewarded("rew-2")
        assertFalse(MetaAdsBridge.showRewarded("rew-2"))

        MetaAdsBridge.loadInterstitial(activity, "int-2", null)
        MetaAdsBridge.unloadInterstitial("int-2")
        idle()
        // Unloading before the load's callback ran leaves only the earlier event.
        assertEquals("an unloaded ad reports nothing", 1, events.size)
    }

    @Test
    fun aFailedLoadReportsTheSdkErrorAndNoListenerIsQuiet() {
        MetaAdsBridge.loadInterstitial(activity, "", null)
        idle()
        // The placement field is empty between the slashes; the code and message are the stub's
        // no-fill error.
        assertEquals(listOf("0/1//1001/No fill: the placement id is empty"), events)
        assertFalse(MetaAdsBridge.showInterstitial(""))

        MetaAdsBridge.setAdEventListener(null)
        MetaAdsBridge.loadRewarded(activity, "rew-3", null)
        idle()
        assertTrue(MetaAdsBridge.showRewarded("rew-3"))
        idle()
        // With no listener, loading and showing still work and nothing is recorded.
        assertEquals(1, events.size)
    }
}
