/*
 * Stores every recorded event with its time, per ad type. On each snapshot request it replays a
 * type's events from the start through a fresh Replay, rebuilding the cache count, empty periods,
 * waiting requests and totals. No running totals are kept, so a snapshot costs time in proportion
 * to all events ever recorded and always reflects the full history. Both methods share the
 * instance lock, so a snapshot never sees a half-recorded event.
 */
package com.weldedor.android.xmediator.core.internal

import android.os.SystemClock
import com.weldedor.android.xmediator.core.internal.AdEvent.Outcome

/**
 * Records the events of each ad type on the SystemClock.elapsedRealtime clock and builds their
 * metrics by replaying them. The repository and the debugger record their own events, the loading
 * side its waterfall attempts, retries and load requests.
 */
internal class AdTracker {
    private class Recorded(val at: Long, val event: AdEvent)

    /**
     * Ordered by each type's first event. A type's list is created only when it gets an event, so
     * no list is ever empty and first() always succeeds.
     */
    private val events = LinkedHashMap<AdType, MutableList<Recorded>>()

    @Synchronized
    fun record(type: AdType, event: AdEvent) {
        events.getOrPut(type) { mutableListOf() } += Recorded(SystemClock.elapsedRealtime(), event)
    }

    /** A snapshot, up to now, for each ad type that has recorded events. */
    @Synchronized
    fun snapshots(): Map<AdType, MetricsSnapshot> {
        val now = SystemClock.elapsedRealtime()
        // A type's first event time becomes its start, so time to first ad counts from whatever
        // event came first for that type, such as a load request.
        return events.mapValues { (_, recorded) ->
            Replay(recorded.first().at).apply { recorded.forEach { play(it.at, it.event) } }.snapshot(now)
        }
    }

    /** The state of one type's cache and demand, event after event. */
    private class Replay(private val startedAt: Long) {
        /**
         * Rebuilt from Added and removal events only; an ad taken or put back without an event
         * does not change this count.
         */
        private var cached = 0
        private var firstAdAt: Long? = null
        /**
         * Set when the count drops from one to zero and cleared by the next Added.
         */
        private var emptySince: Long? = null
        private var idleSince: Long? = null
        private var idleTime = 0L
        private val episodes = mutableListOf<Long>()
        private val addedEcpms = mutableListOf<Double>()
        private val lostEcpms = mutableListOf<Double>()
        private var used = 0
        private var expired = 0
        private var dropped = 0
        private val attempts = mutableListOf<AdEvent.WaterfallAttempt>()
        private val retryDelays = mutableListOf<Long>()
        private var waitWhileEmpty = 0L
        private var resets = 0
        private var requests = 0
        private var iafResolutions = 0
        /**
         * Times of load requests made while nothing was cached; all of them resolve at the next
         * Added.
         */
        private val pendingSince = mutableListOf<Long>()
        private val resolutionWaits = mutableListOf<Long>()
        private var emptyShows = 0

        fun play(at: Long, event: AdEvent) {
            when (event) {
                is AdEvent.Added -> {
                    addedEcpms += event.ecpm
                    if (firstAdAt == null) firstAdAt = at
                    // For example, a cache emptied at 300 and refilled at 700 closes an episode of
                    // 400 ms.
                    emptySince?.let { episodes += at - it }
                    emptySince = null
                    cached++
                    pendingSince.forEach { resolutionWaits += at - it }
                    pendingSince.clear()
                }
                AdEvent.Used -> {
                    used++
                    leave(at)
                }
                is AdEvent.Expired -> {
                    expired++
                    lose(at, event.ecpm)
                }
                is AdEvent.Dropped -> {
                    dropped++
                    lose(at, event.ecpm)
                }
                AdEvent.EmptyShowAttempt -> emptyShows++
                is AdEvent.WaterfallAttempt -> attempts += event
                is AdEvent.RetryScheduled -> {
                    retryDelays += event.delay
                    if (cached == 0) waitWhileEmpty += event.delay
                }
                AdEvent.RetryReset -> resets++
                AdEvent.LoadRequested -> {
                    requests++
                    if (cached > 0) iafResolutions++ else pendingSince += at
                }
            }
            // Idle time is empty time with no load request waiting for an ad.
            val idle = emptySince != null && pendingSince.isEmpty()
            // Example: the cache empties at 300, a load is requested at 400 and an ad arrives at
            // 700. Idle runs from 300 to 400, so idleTime gains 100 ms while the empty episode
            // lasts 400 ms.
            val since = idleSince
            if (idle && since == null) idleSince = at
            if (!idle && since != null) {
                idleTime += at - since
                idleSince = null
            }
        }

        private fun lose(at: Long, ecpm: Double) {
            lostEcpms += ecpm
            leave(at)
        }

        private fun leave(at: Long) {
            // The guard keeps the count from going negative when a removal has no matching Added,
            // and only a drop to zero starts an empty period.
            if (cached > 0 && --cached == 0) emptySince = at
        }

        fun snapshot(now: Long): MetricsSnapshot {
            // An episode still open at now is counted up to now. Example: one closed episode of
            // 400, the cache empty again since 1000, now 1600: 2 episodes, 1000 ms in total, 600
            // ms at most.
            val allEpisodes = episodes + listOfNotNull(emptySince?.let { now - it })
            val all = sourceMetrics(attempts)
            // deferred counts every request that found the cache empty, whether it was resolved
            // later or is still pending.
            return MetricsSnapshot(
                starvation = MetricsSnapshot.Starvation(
                    firstAdLatency = firstAdAt?.let { it - startedAt },
                    emptyEpisodes = allEpisodes.size,
                    emptyTimeTotal = allEpisodes.sum(),
                    emptyTimeMax = allEpisodes.maxOrNull(),
                    emptyTimeIdle = idleTime + (idleSince?.let { now - it } ?: 0L),
                ),
                cacheFlow = MetricsSnapshot.CacheFlow(
                    added = addedEcpms.size,
                    used = used,
                    expired = expired,
                    dropped = dropped,
                    addedEcpmAverage = addedEcpms.meanOrNull(),
                    addedEcpmMin = addedEcpms.minOrNull(),
                    addedEcpmMax = addedEcpms.maxOrNull(),
                    lostEcpmAverage = lostEcpms.meanOrNull(),
                ),
                waterfall = MetricsSnapshot.Waterfall(
                    attempts = all.attempts,
                    fills = all.fills,
                    noFills = all.noFills,
                    failures = all.failures,
                    bySource = attempts.groupBy { it.source }.mapValues { (_, tries) -> sourceMetrics(tries) },
                ),
                retry = MetricsSnapshot.Retry(
                    activations = retryDelays.size,
                    waitTotal = if (retryDelays.isEmpty()) null else retryDelays.sum(),
                    waitWhileEmpty = waitWhileEmpty,
                    maxDelay = retryDelays.maxOrNull(),
                    resets = resets,
                ),
                loadDemand = MetricsSnapshot.LoadDemand(
                    requests = requests,
                    deferred = requests - iafResolutions,
                    pending = pendingSince.size,
                    resolutionWaitAverage = resolutionWaits.meanOrNull(),
                    resolutionWaitMax = resolutionWaits.maxOrNull(),
                    iafResolutions = iafResolutions,
                ),
                showDemand = MetricsSnapshot.ShowDemand(emptyAttempts = emptyShows),
            )
        }

        private fun sourceMetrics(tries: List<AdEvent.WaterfallAttempt>): SourceMetrics {
            // eCPM figures come only from fills that carry an eCPM, while latency covers every
            // attempt whatever its outcome.
            val fillEcpms = tries.filter { it.outcome == Outcome.FILL }.mapNotNull { it.ecpm }
            return SourceMetrics(
                attempts = tries.size,
                fills = tries.count { it.outcome == Outcome.FILL },
                noFills = tries.count { it.outcome == Outcome.NO_FILL },
                failures = tries.count { it.outcome == Outcome.FAILURE },
                loadLatencyAverage = tries.map { it.latency }.meanOrNull(),
                loadLatencyMax = tries.maxOfOrNull { it.latency },
                ecpmAverage = fillEcpms.meanOrNull(),
                ecpmMin = fillEcpms.minOrNull(),
                ecpmMax = fillEcpms.maxOrNull(),
            )
        }

        /**
         * Example: latencies of 1000 and 2000 give 1500.0; an empty list gives null rather than
         * dividing by zero.
         */
        private fun List<Number>.meanOrNull(): Double? = if (isEmpty()) null else sumOf { it.toDouble() } / size
    }
}
