/*
 * Keeps each ad type's cached ads in an immutable map inside a StateFlow, replacing the whole map
 * on every change so that collectors of changes see each new state. Putting back, taking and
 * reading all go through the instance lock. Reading purges expired ads first, so take and cached
 * never hand out an ad at or past its expiry. take and removeExpired record their events while
 * still holding the lock.
 */
package com.weldedor.android.xmediator.core.internal

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A loaded ad waiting in the cache until [expiresAt], on the SystemClock.elapsedRealtime clock. */
internal data class CachedAd(
    val source: String,
    val ecpm: Double,
    val priority: Int,
    val expiresAt: Long,
)

/**
 * The ads cached per type, each list in the order the ads will be shown: priority, then eCPM,
 * highest first. An ad past its expiry leaves the cache when the cache is next read. Every change
 * is published on [changes] and reported to the tracker.
 */
internal class AdRepository(private val tracker: AdTracker) {
    private val cache = MutableStateFlow<Map<AdType, List<CachedAd>>>(emptyMap())

    val changes: StateFlow<Map<AdType, List<CachedAd>>> = cache.asStateFlow()

    fun add(type: AdType, ad: CachedAd) {
        putBack(type, ad)
        tracker.record(type, AdEvent.Added(ad.ecpm))
    }

    /** Returns an ad that was taken out, unreported, to the cache. */
    @Synchronized
    fun putBack(type: AdType, ad: CachedAd) {
        // sortedWith is stable, so ads with equal priority and eCPM stay in arrival order. For
        // example, net-a (priority 1, eCPM 2.5) followed by net-b (priority 2, eCPM 1.0) puts
        // net-b first.
        val ads = (cache.value[type].orEmpty() + ad).sortedWith(SHOW_ORDER)
        cache.value = cache.value + (type to ads)
    }

    @Synchronized
    fun cached(type: AdType): List<CachedAd> {
        removeExpired(type)
        return cache.value[type].orEmpty()
    }

    /**
     * Takes the best ad out; the tracker hears [event] of it (an ad taken for a show is used by
     * default), or nothing when the ad is to be put back.
     */
    @Synchronized
    fun take(type: AdType, event: ((CachedAd) -> AdEvent)? = { AdEvent.Used }): CachedAd? {
        val ad = cached(type).firstOrNull() ?: return null
        // getValue cannot miss here, since cached() just returned a non-empty list for this type.
        cache.value = cache.value + (type to cache.value.getValue(type).drop(1))
        event?.let { tracker.record(type, it(ad)) }
        return ad
    }

    private fun removeExpired(type: AdType) {
        val now = SystemClock.elapsedRealtime()
        // An ad expiring exactly now counts as expired; an expiry of Long.MAX_VALUE never passes.
        val (expired, kept) = cache.value[type].orEmpty().partition { it.expiresAt <= now }
        if (expired.isEmpty()) return
        cache.value = cache.value + (type to kept)
        expired.forEach { tracker.record(type, AdEvent.Expired(it.ecpm)) }
    }

    private companion object {
        val SHOW_ORDER = compareByDescending<CachedAd> { it.priority }.thenByDescending { it.ecpm }
    }
}
