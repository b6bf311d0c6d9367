/*
 * Runs each piece once, in the order a host app meets them: the provider's start step, an image
 * pick answered with a file, the launch times, the ads bridge from initialize through load and
 * show, and the mediation stores filled by hand before the repository inspector opens. The stubs
 * post their callbacks to the main looper, so each stage calls idle() before the next one needs
 * its result.
 */
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.awaitMain
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.AdRepositoryInspectorScreen
import com.weldedor.android.xmediator.core.internal.AdEvent
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.CacheConfig
import com.weldedor.android.xmediator.core.internal.CachedAd
import com.weldedor.android.xmediator.core.internal.Placement
import com.weldedor.android.xmediator.core.internal.ServiceLocator
import com.weldedor.android.xmediator.core.texts
import com.zm.debug.ZMDebugPicker
import com.zm.launchtracker.BootstrapProvider
import com.zm.launchtracker.LaunchTracker
import com.zm.meta.MetaAdsBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start: plays the part of the game's scripts and of the app around these classes, under
 * Robolectric, and prints what comes back. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class HostExample {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        Robolectric.setupContentProvider(BootstrapProvider::class.java) // the system's part at process start
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The game's scripts: the image picker, with an image chosen in the system picker's place.
        ZMDebugPicker.pick(host)
        val picker = Robolectric.buildActivity(ZMDebugPicker::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        // A fixed 50,000-byte pattern, so the printed length shows whether the whole file was
        // copied.
        val image = File(host.filesDir, "photo.jpg").apply { writeBytes(ByteArray(50_000) { it.toByte() }) }
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // takeResult() gives the copy's path or "cancelled"; for "cancelled" no such file exists,
        // so File(copy).length() prints 0.
        val copy = ZMDebugPicker.takeResult()
        println("picked: $copy (${File(copy).length()} bytes)")

        println("launch: process start ${LaunchTracker.getProcessStartElapsedRealtimeNanos()} ns, now ${LaunchTracker.nowElapsedRealtimeNanos()} ns")

        // The ads bridge.
        MetaAdsBridge.setAdEventListener { format, event, placementId, code, message ->
            println("ad event: format $format, event $event, placement $placementId, error $code $message")
        }
        MetaAdsBridge.initialize(host, arrayOf("inter-main", "reward-main")) { ok, message -> println("initialized: $ok $message") }
        // Lets the stubbed SDK answer initialize before the loads start.
        idle()
        MetaAdsBridge.loadInterstitial(host, "inter-main", null)
        MetaAdsBridge.loadRewarded(host, "reward-main", null)
        // Both loads must have completed here, or show returns false.
        idle()
        println("show interstitial: ${MetaAdsBridge.showInterstitial("inter-main")}")
        println("show rewarded: ${MetaAdsBridge.showRewarded("reward-main")}")
        // Delivers the events that each show posted.
        idle()

        // The ad SDK's loading side fills its stores; the app then opens the inspector.
        ServiceLocator.adConfigStore.value.put(AdType.Interstitial, CacheConfig(minCache = 1, maxCache = 3, parallelism = 2))
        ServiceLocator.adConfigStore.value.put(AdType.Banner, CacheConfig(minCache = 1, maxCache = 2, parallelism = 1))
        ServiceLocator.placementRepository.value.put(Placement("inter-main", AdType.Interstitial, isEager = true, single = false, fillOnClose = true))
        val tracker = ServiceLocator.adTracker.value
        tracker.record(AdType.Interstitial, AdEvent.LoadRequested)
        tracker.record(AdType.Interstitial, AdEvent.WaterfallAttempt("network-a", AdEvent.Outcome.NO_FILL, latency = 420))
        tracker.record(AdType.Interstitial, AdEvent.WaterfallAttempt("network-b", AdEvent.Outcome.FILL, latency = 650, ecpm = 3.2))
        // Two cached ads, one for each inspector card awaited below.
        ServiceLocator.adRepository.value.add(AdType.Interstitial, CachedAd("network-b", 3.2, priority = 1, expiresAt = Long.MAX_VALUE))
        ServiceLocator.adRepository.value.add(AdType.Interstitial, CachedAd("network-c", 1.4, priority = 2, expiresAt = Long.MAX_VALUE))

        AdRepositoryInspectorScreen.showIn(host)
        val list = host.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates views only for rows that fit on screen; the tall h1200dp
        // configuration gives both cards room before this waits for two children.
        awaitMain { list.childCount == 2 }
        (0 until list.childCount).forEach { println("inspector card: ${list.getChildAt(it).texts().joinToString(" | ")}") }
        println("metrics: ${tracker.snapshots()[AdType.Interstitial]}")
    }
}
