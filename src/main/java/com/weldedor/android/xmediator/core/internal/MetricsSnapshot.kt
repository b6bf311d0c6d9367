/*
 * Defines the read-only results that the tracker's replay builds for one ad type, grouped by
 * concern: starvation, cache flow, waterfall, retries, load demand and show demand. Counts start
 * at zero, and fields that need at least one sample are nullable.
 */
package com.weldedor.android.xmediator.core.internal

/** Metrics of one ad type, times in ms; null where nothing was measured yet. */
internal data class MetricsSnapshot(
    val starvation: Starvation,
    val cacheFlow: CacheFlow,
    val waterfall: Waterfall,
    val retry: Retry,
    val loadDemand: LoadDemand,
    val showDemand: ShowDemand,
) {
    /** Empty episodes are the times the cache became empty after holding an ad. */
    data class Starvation(
        val firstAdLatency: Long?,
        val emptyEpisodes: Int,
        val emptyTimeTotal: Long,
        val emptyTimeMax: Long?,
        val emptyTimeIdle: Long,
    )

    /**
     * Lost eCPMs come from expired and dropped ads; a shown ad is never lost.
     */
    data class CacheFlow(
        val added: Int,
        val used: Int,
        val expired: Int,
        val dropped: Int,
        val addedEcpmAverage: Double?,
        val addedEcpmMin: Double?,
        val addedEcpmMax: Double?,
        val lostEcpmAverage: Double?,
    )

    /**
     * bySource groups the attempts by their source string, with the same counts per source as the
     * totals above.
     */
    data class Waterfall(
        val attempts: Int,
        val fills: Int,
        val noFills: Int,
        val failures: Int,
        val bySource: Map<String, SourceMetrics>,
    )

    /**
     * waitTotal is null when there were no retries, while waitWhileEmpty is then 0.
     */
    data class Retry(
        val activations: Int,
        val waitTotal: Long?,
        val waitWhileEmpty: Long,
        val maxDelay: Long?,
        val resets: Int,
    )

    /** IAF resolutions are requests served at once from the cache; the others are deferred. */
    data class LoadDemand(
        val requests: Int,
        val deferred: Int,
        val pending: Int,
        val resolutionWaitAverage: Double?,
        val resolutionWaitMax: Long?,
        val iafResolutions: Int,
    )

    data class ShowDemand(val emptyAttempts: Int)
}

/**
 * Built the same way for all attempts together and for each source.
 */
internal data class SourceMetrics(
    val attempts: Int,
    val fills: Int,
    val noFills: Int,
    val failures: Int,
    val loadLatencyAverage: Double?,
    val loadLatencyMax: Long?,
    val ecpmAverage: Double?,
    val ecpmMin: Double?,
    val ecpmMax: Double?,
)
