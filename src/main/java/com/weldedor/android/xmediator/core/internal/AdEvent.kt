/*
 * Defines the events that the repository, the debugger and the loading side record on the tracker.
 * Each event carries only what the tracker's replay needs, such as an eCPM for averages or a delay
 * to sum. Used carries no eCPM, so shown ads never count among the lost.
 */
package com.weldedor.android.xmediator.core.internal

/** What happens to the ads of one type; the tracker computes every metric from these. */
internal sealed class AdEvent {
    /** An ad entered the cache. */
    data class Added(val ecpm: Double) : AdEvent()

    /** The best cached ad was taken out for a show. */
    data object Used : AdEvent()

    /** A cached ad left the cache unshown because it expired. */
    data class Expired(val ecpm: Double) : AdEvent()

    /** A cached ad was removed unshown, e.g. popped from the inspector. */
    data class Dropped(val ecpm: Double) : AdEvent()

    /** A show was asked for while no ad of the type was cached. */
    data object EmptyShowAttempt : AdEvent()

    /** One source of the waterfall answered after [latency] ms; [ecpm] is the fill's. */
    data class WaterfallAttempt(
        val source: String,
        val outcome: Outcome,
        val latency: Long,
        val ecpm: Double? = null,
    ) : AdEvent()

    /** A retry of the loading was scheduled [delay] ms ahead. */
    data class RetryScheduled(val delay: Long) : AdEvent()

    /** The retry delay went back to its start. */
    data object RetryReset : AdEvent()

    /** The app asked for an ad of the type to be loaded. */
    data object LoadRequested : AdEvent()

    /**
     * A WaterfallAttempt's eCPM counts toward the eCPM figures only when its outcome is FILL.
     */
    enum class Outcome { FILL, NO_FILL, FAILURE }
}
