/*
 * Creates each SDK service on first read, under lazy's default lock, so every caller shares one
 * instance.
 */
package com.weldedor.android.xmediator.core.internal

/** The SDK's single instances, each made on first use and wired to the ones it reports to. */
internal object ServiceLocator {
    val adTracker: Lazy<AdTracker> = lazy { AdTracker() }
    val adConfigStore: Lazy<AdConfigStore> = lazy { AdConfigStore() }
    val placementRepository: Lazy<PlacementRepository> = lazy { PlacementRepository() }
    /**
     * Reading the repository also creates the tracker, so both always report into the same
     * tracker.
     */
    val adRepository: Lazy<AdRepository> = lazy { AdRepository(adTracker.value) }
    val adDebugger: Lazy<AdDebugger> = lazy { AdDebugger(adRepository.value, adTracker.value) }
}
