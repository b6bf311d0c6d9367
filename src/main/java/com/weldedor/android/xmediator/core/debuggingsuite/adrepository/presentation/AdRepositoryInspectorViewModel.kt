/*
 * Holds the inspector's latest configuration list as a StateFlow and passes its actions on to the
 * data provider and the debugger. loadData starts the one collection that copies the provider's
 * shared flow into that state, and onCleared ends it, leaving the last list in place.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.presentation

import android.app.Activity
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.AdRepositoryInspectorDataProviderDefault
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.ConfigInfo
import com.weldedor.android.xmediator.core.internal.AdDebugger
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.MetricsSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class AdRepositoryInspectorViewModel(
    private val dataProvider: AdRepositoryInspectorDataProviderDefault,
    private val scope: CoroutineScope,
    private val debugger: AdDebugger,
) {
    /**
     * Empty until the first list arrives; StateFlow skips a list equal to the one it already
     * holds.
     */
    private val mutableConfigurations = MutableStateFlow<List<ConfigInfo>>(emptyList())
    val configurations: StateFlow<List<ConfigInfo>> = mutableConfigurations.asStateFlow()

    private var loading: Job? = null

    /** Follows the configurations until [onCleared]. */
    fun loadData() {
        // Cancelling the earlier job first keeps a single collector, so calling loadData twice
        // does not copy every list twice.
        loading?.cancel()
        loading = scope.launch {
            dataProvider.configurations.collect { mutableConfigurations.value = it }
        }
    }

    fun popCache(type: AdType) = dataProvider.popCache(type)

    /** The eCPM goes through its decimal text, so 1.1f is kept as 1.1 rather than 1.100000023841858. */
    fun popEditAd(type: AdType, ecpm: Float, priority: Int) =
        dataProvider.editBestAd(type, ecpm.toString().toDouble(), priority)

    /**
     * The debugger takes the best ad out, so showing an ad also removes it from the cache.
     */
    fun showAd(activity: Activity, type: AdType) = debugger.showAd(activity, type)

    fun getMetricsSnapshots(): Map<AdType, MetricsSnapshot> = dataProvider.getMetricsSnapshots()

    fun onCleared() {
        loading?.cancel()
        loading = null
    }
}
