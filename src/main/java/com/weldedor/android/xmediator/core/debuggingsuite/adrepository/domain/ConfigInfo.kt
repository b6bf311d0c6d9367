package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain

import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.CachedAd
import com.weldedor.android.xmediator.core.internal.Placement

/** One configured ad type as the inspector shows it; [cachedItems] are best first. */
internal data class ConfigInfo(
    val type: AdType,
    val minCache: Int,
    val maxCache: Int,
    val parallelism: Int,
    val cacheCount: Int,
    val placements: List<Placement>,
    val cachedItems: List<CachedAd>,
)
