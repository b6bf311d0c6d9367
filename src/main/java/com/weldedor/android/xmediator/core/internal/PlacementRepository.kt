/*
 * Keeps placements by id behind the instance lock and lists those of one ad type in the order
 * their ids were first put.
 */
package com.weldedor.android.xmediator.core.internal

/**
 * A placement the app asks ads for: eager placements fill the cache ahead of demand, single ones
 * hold one ad at a time, and fillOnClose ones load again when their ad closes.
 */
internal data class Placement(
    val id: String,
    val type: AdType,
    val isEager: Boolean,
    val single: Boolean,
    val fillOnClose: Boolean,
)

internal class PlacementRepository {
    private val placements = LinkedHashMap<String, Placement>()

    /** A placement with the same id replaces the earlier one. */
    @Synchronized
    fun put(placement: Placement) {
        // A replaced placement keeps its first position, even if its type changed.
        placements[placement.id] = placement
    }

    @Synchronized
    fun forType(type: AdType): List<Placement> = placements.values.filter { it.type == type }
}
