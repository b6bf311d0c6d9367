/*
 * Drives the ad repository inspector screen through the shared singletons. The init clears the
 * cache, configures three types with their placements, caches three ads, opens the screen and
 * waits until one card per type is laid out. The tests then read the cards' texts, badges and
 * icons, and use their buttons to check listing, live updates, closing, collapsing, the info
 * dialog, pop, edit and show.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.awaitMain
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.CacheConfig
import com.weldedor.android.xmediator.core.internal.CachedAd
import com.weldedor.android.xmediator.core.internal.Placement
import com.weldedor.android.xmediator.core.internal.ServiceLocator
import com.weldedor.android.xmediator.core.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The tall screen lets the RecyclerView lay out all three cards at once, which the init's wait and
 * every card lookup need.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AdRepositoryInspectorScreenTest {
    private val repository = ServiceLocator.adRepository.value
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Long.MAX_VALUE means the test's ads never expire.
     */
    private fun ad(source: String, ecpm: Double, priority: Int) = CachedAd(source, ecpm, priority, Long.MAX_VALUE)

    /**
     * Taking with a null event empties each type without reporting anything to the tracker.
     */
    init {
        // Filled as the SDK's loading side would; the singletons outlive each test of this class.
        listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded).forEach { while (repository.take(it, null) != null) Unit }
        // Rewarded's max of 1 makes its single ad a full cache.
        ServiceLocator.adConfigStore.value.run {
            put(AdType.Interstitial, CacheConfig(minCache = 1, maxCache = 3, parallelism = 2))
            put(AdType.Banner, CacheConfig(minCache = 1, maxCache = 2, parallelism = 1))
            put(AdType.Rewarded, CacheConfig(minCache = 1, maxCache = 1, parallelism = 1))
        }
        ServiceLocator.placementRepository.value.run {
            put(Placement("p-int", AdType.Interstitial, isEager = true, single = true, fillOnClose = true))
            put(Placement("p-int-2", AdType.Interstitial, isEager = false, single = false, fillOnClose = false))
            put(Placement("p-rew", AdType.Rewarded, isEager = true, single = false, fillOnClose = false))
        }
        repository.add(AdType.Interstitial, ad("net-a", 2.5, priority = 1))
        // net-b has the lower eCPM but the higher priority, so it is the best Interstitial ad and
        // is listed first.
        repository.add(AdType.Interstitial, ad("net-b", 1.0, priority = 2))
        repository.add(AdType.Rewarded, ad("net-r", 4.0, priority = 1))
        AdRepositoryInspectorScreen.showIn(activity)
        // Three children mean the first configuration list has reached the screen.
        awaitMain { list.childCount == 3 }
    }

    /**
     * first throws NoSuchElementException when no laid-out card has that title.
     */
    private fun card(label: String, cards: RecyclerView = list): View =
        (0 until cards.childCount).map { cards.getChildAt(it) }.first { it.findViewById<TextView>(R.id.titleText).text == label }

    private fun <T : View> View.at(id: Int): T = findViewById(id)

    private fun rows(label: String) = card(label).at<View>(R.id.itemsContainer).texts()

    /**
     * Pairs the badge count with the drawable resource its background was made from, so the colour
     * is compared by id.
     */
    private fun badge(label: String) = card(label).at<TextView>(R.id.countBadge).run { "$text " + shadowOf(background).createdFromResId }

    private fun click(label: String, id: Int) {
        card(label).at<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test
    fun listsACardPerTypeFollowsChangesAndBackClosesIt() {
        assertEquals("min 1 · max 3 · 2 placements", card("Interstitial").at<TextView>(R.id.subtitleText).text)
        assertEquals(listOf("net-b", "eCPM $1.0", "priority 2", "net-a", "eCPM $2.5", "priority 1"), rows("Interstitial"))
        val rowViews = card("Interstitial").at<ViewGroup>(R.id.itemsContainer)
        // Only the last row hides its divider.
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { rowViews.getChildAt(it).at<View>(R.id.cachedItemDivider).visibility })
        // The tests expect red at zero, yellow below the max and green at the max.
        assertEquals("2 ${R.drawable.com_weldedor_drawable_chip_background_yellow}", badge("Interstitial"))
        assertEquals("1 ${R.drawable.com_weldedor_drawable_chip_background_green}", badge("Rewarded"))
        assertEquals("min 1 · max 1 · 1 placement", card("Rewarded").at<TextView>(R.id.subtitleText).text)
        assertEquals("0 ${R.drawable.com_weldedor_drawable_chip_background_red}", badge("Banner"))
        // A type with no cached ads shows this text first in its content.
        assertEquals(listOf("No cached ads"), card("Banner").at<View>(R.id.contentContainer).texts().take(1))

        repository.add(AdType.Banner, ad("net-c", 0.2, priority = 1))
        awaitMain { badge("Banner") == "1 ${R.drawable.com_weldedor_drawable_chip_background_yellow}" }

        val cards = list
        // The toolbar's first child is its Back button.
        val back = activity.findViewById<ViewGroup>(R.id.toolbar).getChildAt(0) as TextView
        assertEquals("Back", back.text)
        back.performClick()
        // The list's grandparent is gone once the screen has closed.
        assertNull(cards.parent.parent)
        repository.add(AdType.Banner, ad("net-d", 0.1, priority = 1))
        // The sleep lets any update in flight arrive, so the unchanged count proves that closing
        // stopped the updates.
        Thread.sleep(100)
        awaitMain { true }
        // The detached list still shows one Banner ad, not the two now cached.
        assertEquals("1", card("Banner", cards).at<TextView>(R.id.countBadge).text)
    }

    @Test
    fun headerTapCollapsesAndExpandsAndTheStateSurvivesUpdates() {
        click("Interstitial", R.id.headerRow)
        awaitMain { card("Interstitial").at<View>(R.id.contentContainer).visibility == View.GONE }
        val chevron = card("Interstitial").at<ImageView>(R.id.collapseIcon).drawable
        assertEquals(R.drawable.com_weldedor_drawable_chevron_right, shadowOf(chevron).createdFromResId)

        // Adding an ad re-renders the card, and the card must stay collapsed.
        repository.add(AdType.Interstitial, ad("net-e", 0.5, priority = 0))
        awaitMain { card("Interstitial").at<TextView>(R.id.countBadge).text == "3" }
        assertEquals(View.GONE, card("Interstitial").at<View>(R.id.contentContainer).visibility)

        click("Interstitial", R.id.headerRow)
        awaitMain { card("Interstitial").at<View>(R.id.contentContainer).visibility == View.VISIBLE }
    }

    @Test
    fun infoShowsTheConfigurationAndItsPlacements() {
        click("Interstitial", R.id.infoButton)

        assertEquals("Configuration Info", dialog().title)
        // Cache Count reflects the init's adds. The flags read Eager or Lazy and Single or Multi,
        // and FillOnClose appears only when set.
        assertEquals(
            "Type: Interstitial\nMin Cache: 1\nMax Cache: 3\nParallelism: 2\nCache Count: 2\n\nPlacements:\n" +
                "  • p-int [Eager, Single, FillOnClose]\n  • p-int-2 [Lazy, Multi]\n",
            dialog().message,
        )
    }

    @Test
    fun popRemovesTheBestAd() {
        // Pop removes net-b, the best ad, leaving net-a.
        click("Interstitial", R.id.popButton)

        awaitMain { rows("Interstitial") == listOf("net-a", "eCPM $2.5", "priority 1") }
    }

    @Test
    fun editAppliesNumbersAndRefusesAnythingElse() {
        // After the valid edit, net-b has priority 0 and eCPM 9.5, so it sorts below net-a's
        // priority 1.
        val edited = listOf("net-a", "eCPM $2.5", "priority 1", "net-b", "eCPM $9.5", "priority 0")
        // Only the first pair is valid. Empty or non-numeric text in either field must bring up
        // the Invalid Input dialog and leave the cache as it was.
        for ((ecpm, priority) in listOf("9.5" to "0", "" to "1", "cheap" to "1", "3.0" to "")) {
            click("Interstitial", R.id.editButton)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.at<EditText>(R.id.ecpmInput).setText(ecpm)
            dialog.at<EditText>(R.id.priorityInput).setText(priority)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (priority == "0") awaitMain { rows("Interstitial") == edited } else assertEquals("Invalid Input", dialog().title)
        }
        // Waiting again lets any stray update land before the final check that the invalid inputs
        // changed nothing.
        Thread.sleep(100)
        awaitMain { true }
        assertEquals(edited, rows("Interstitial"))
    }

    private fun <T : View> AlertDialog.at(id: Int): T = findViewById(id)

    @Test
    fun showIsOnlyForShowableTypesAndShowsTheBestAd() {
        val bannerShow = card("Banner").at<TextView>(R.id.showButton)
        // Banner is not a showable type, so its show button is disabled and greyed.
        assertFalse(bannerShow.isEnabled)
        assertEquals(activity.getColor(R.color.com_weldedor_color_gray_500), bannerShow.currentTextColor)

        click("Interstitial", R.id.showButton)

        assertEquals("Interstitial ad", dialog().title)
        // The debugger shows the best ad, net-b, and takes it out of the cache, leaving net-a.
        assertEquals("net-b · eCPM $1.0", dialog().message)
        awaitMain { rows("Interstitial") == listOf("net-a", "eCPM $2.5", "priority 1") }
    }
}
