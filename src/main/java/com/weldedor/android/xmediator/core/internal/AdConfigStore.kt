/*
 * Keeps one CacheConfig per ad type behind the instance lock; writers put, and readers get a copy
 * they can walk without holding the lock.
 */
package com.weldedor.android.xmediator.core.internal

/** How many ads of a type the repository keeps ready, and how many it loads at once. */
internal data class CacheConfig(
    val minCache: Int,
    val maxCache: Int,
    val parallelism: Int,
)

/** The cache config of each configured ad type, in the order they were first configured. */
internal class AdConfigStore {
    private val configs = LinkedHashMap<AdType, CacheConfig>()

    @Synchronized
    fun put(type: AdType, config: CacheConfig) {
        // Replacing a type's config keeps that type's original position.
        configs[type] = config
    }

    @Synchronized
    fun all(): Map<AdType, CacheConfig> = LinkedHashMap(configs)
}
