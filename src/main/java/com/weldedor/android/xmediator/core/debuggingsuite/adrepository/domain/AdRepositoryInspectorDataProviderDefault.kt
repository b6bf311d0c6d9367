/*
 * Builds the inspector's view of the ad cache and lets the inspector change that cache. Every
 * repository change re-reads each configured type's limits, placements and cached ads into one
 * ConfigInfo list. Popping and editing go back through AdRepository.take and putBack, and those
 * calls publish the change that triggers the next read.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain

import com.weldedor.android.xmediator.core.internal.AdConfigStore
import com.weldedor.android.xmediator.core.internal.AdEvent
import com.weldedor.android.xmediator.core.internal.AdRepository
import com.weldedor.android.xmediator.core.internal.AdTracker
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.MetricsSnapshot
import com.weldedor.android.xmediator.core.internal.PlacementRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

/**
 * Reads the repository, the stores and the tracker for the inspector. The configurations are
 * read again, in [scope], whenever the repository changes, and only while someone collects them.
 */
internal class AdRepositoryInspectorDataProviderDefault(
    private val repository: AdRepository,
    private val tracker: AdTracker,
    private val placementRepository: PlacementRepository,
    private val adConfigStore: AdConfigStore,
    scope: CoroutineScope,
) {
    /**
     * Only types present in the config store are listed. Config and placement changes publish
     * nothing themselves, so they appear on the next repository change. A late subscriber gets the
     * last list at once from the replay of 1.
     */
    val configurations: Flow<List<ConfigInfo>> =
        repository.changes
            .map { readConfigurations() }
            .shareIn(scope, SharingStarted.WhileSubscribed(), replay = 1)

    private fun readConfigurations(): List<ConfigInfo> =
        adConfigStore.all().map { (type, config) ->
            val cached = repository.cached(type)
            ConfigInfo(
                type = type,
                minCache = config.minCache,
                maxCache = config.maxCache,
                parallelism = config.parallelism,
                cacheCount = cached.size,
                placements = placementRepository.forType(type),
                cachedItems = cached,
            )
        }

    fun popCache(type: AdType) {
        // The tracker counts the removed ad as dropped, with its eCPM among the lost ones; an
        // empty cache gives up nothing and reports nothing.
        repository.take(type) { AdEvent.Dropped(it.ecpm) }
    }

    /** Takes the best ad out unreported and puts it back with the new values, in its new place. */
    fun editBestAd(type: AdType, ecpm: Double, priority: Int) {
        val ad = repository.take(type, event = null) ?: return
        // putBack re-sorts, so a new priority or eCPM can move the ad away from the front.
        repository.putBack(type, ad.copy(ecpm = ecpm, priority = priority))
    }

    fun getMetricsSnapshots(): Map<AdType, MetricsSnapshot> = tracker.snapshots()
}
