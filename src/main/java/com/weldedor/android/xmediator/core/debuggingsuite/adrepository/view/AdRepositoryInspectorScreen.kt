/*
 * Shows a full-screen debugging view over an activity that lists each ad type's cache
 * configuration and opens metrics dialogs for it. Construction takes the repositories and tracker
 * from ServiceLocator and builds a view model over them; the list then fills from the view model's
 * configurations flow, which is collected only while the view is attached. Each row's buttons
 * route to dialogs or view model actions for that row's ad type. The metrics dialog keeps a
 * label-sorted list of ad types that maps spinner positions to snapshots, and renders each
 * snapshot as six fixed cards. Detaching cancels the collection and clears the view model.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.AdRepositoryInspectorDataProviderDefault
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.ConfigInfo
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.presentation.AdRepositoryInspectorViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.adapter.AdRepositoryInspectorAdapter
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.component.AdRepositoryMetricsCardView
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.view.widget.LoomitToolbar
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.AdTypeLabels
import com.weldedor.android.xmediator.core.internal.DispatcherProvider
import com.weldedor.android.xmediator.core.internal.MetricsSnapshot
import com.weldedor.android.xmediator.core.internal.ServiceLocator
import com.weldedor.android.xmediator.core.internal.SourceMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The view inflates its own layout in init, so it is complete as soon as it is constructed and
 * only needs to be attached; showIn is the entry point that does that.
 */
internal class AdRepositoryInspectorScreen(
    private val activity: Activity,
) : LinearLayout(activity) {
    /**
     * These getters call findViewById on every access, so they only return views after the layout
     * has been inflated into this view in init.
     */
    private val toolbar: LoomitToolbar
        get() = this.findViewById(R.id.toolbar)

    private val recyclerView: RecyclerView
        get() = this.findViewById(R.id.recyclerView)

    private val metricsButton: Button
        get() = this.findViewById(R.id.metricsButton)

    /**
     * Created once per screen, so the callbacks set in bindClickListeners and the lists submitted
     * in onAttachedToWindow go to the same instance the RecyclerView uses.
     */
    private val adapter = AdRepositoryInspectorAdapter()
    private val viewModel: AdRepositoryInspectorViewModel

    /**
     * Non-null only between attach and detach; a new scope is made on each attach, so a view that
     * is attached again collects again.
     */
    private var scope: CoroutineScope? = null

    init {
        // Each dependency is read through .value when the screen is built, so every screen
        // instance works against the same shared objects.
        val adRepository = ServiceLocator.adRepository.value
        val adTracker = ServiceLocator.adTracker.value
        val placementRepository = ServiceLocator.placementRepository.value
        // The data provider runs on this IO scope, while the view model gets its own
        // main-dispatcher scope below; both use SupervisorJob, so one failing child coroutine does
        // not cancel its siblings.
        val ioScope = CoroutineScope(SupervisorJob() + DispatcherProvider().io.value)
        val adConfigStore = ServiceLocator.adConfigStore.value

        viewModel =
            AdRepositoryInspectorViewModel(
                dataProvider =
                    AdRepositoryInspectorDataProviderDefault(
                        repository = adRepository,
                        tracker = adTracker,
                        placementRepository = placementRepository,
                        adConfigStore = adConfigStore,
                        scope = ioScope,
                    ),
                scope = CoroutineScope(SupervisorJob() + DispatcherProvider().main.value),
                debugger = ServiceLocator.adDebugger.value,
            )

        orientation = VERTICAL
        // The screen is added on top of the activity's content, so it must consume taps itself
        // rather than let them reach the views underneath.
        isClickable = true
        fitsSystemWindows = true

        // Inflation must come before bindToolbar and the RecyclerView setup, because the toolbar,
        // recyclerView and metricsButton getters search this view's children.
        View.inflate(context, R.layout.com_weldedor_layout_ad_repository_inspector, this)

        setBackgroundColor(context.getColor(R.color.com_weldedor_color_loomit_background))

        bindToolbar()

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        bindMetricsButton()

        bindClickListeners()
    }

    /**
     * Each callback receives the ConfigInfo of the tapped row; pop and show act only on its ad
     * type, while info and edit need the whole object to build their dialogs.
     */
    private fun bindClickListeners() {
        adapter.onInfoClick = { configInfo ->
            showConfigInfo(configInfo)
        }
        adapter.onPopClick = { configInfo ->
            viewModel.popCache(configInfo.type)
        }
        adapter.onEditClick = { configInfo ->
            showEditDialog(configInfo)
        }
        adapter.onShowClick = { configInfo ->
            viewModel.showAd(activity, configInfo.type)
        }
    }

    private fun bindMetricsButton() {
        metricsButton.setOnClickListener {
            showMetricsDialog()
        }
    }

    private fun bindToolbar() {
        // Removing the view from its parent triggers onDetachedFromWindow, which stops the
        // configuration collection and clears the view model.
        toolbar.setNavigationAction {
            removeFromParent()
        }
    }

    /**
     * If the view has no ViewGroup parent, this does nothing.
     */
    private fun removeFromParent() {
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * The message lists the limits and then one line per placement, in list order. For example, an
     * eager placement that is not single and has fillOnClose set reads "• id [Eager, Multi,
     * FillOnClose]", while a lazy, single placement without fillOnClose reads "• id [Lazy,
     * Single]".
     */
    private fun showConfigInfo(configInfo: ConfigInfo) {
        val message =
            buildString {
                append("Type: ${AdTypeLabels[configInfo.type]}\n")
                append("Min Cache: ${configInfo.minCache}\n")
                append("Max Cache: ${configInfo.maxCache}\n")
                append("Parallelism: ${configInfo.parallelism}\n")
                append("Cache Count: ${configInfo.cacheCount}\n\n")
                append("Placements:\n")
                configInfo.placements.forEach { placement ->
                    val cachingMode = if (placement.isEager) "Eager" else "Lazy"
                    val cachingFrequency = if (placement.single) "Single" else "Multi"
                    val requirement = if (placement.fillOnClose) "FillOnClose" else ""
                    append("  • ${placement.id} [$cachingMode, $cachingFrequency${if (requirement.isNotEmpty()) ", $requirement" else ""}]\n")
                }
            }

        AlertDialog.Builder(context)
            .setTitle("Configuration Info")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * The dialog view is inflated without a parent because AlertDialog hosts it. Tapping Apply
     * closes the edit dialog before the inputs are checked, so invalid input opens a separate
     * error dialog, and the user has to reopen the editor to try again.
     */
    private fun showEditDialog(configInfo: ConfigInfo) {
        val dialogView = View.inflate(context, R.layout.com_weldedor_layout_ad_repository_edit_dialog, null)
        val label = dialogView.findViewById<TextView>(R.id.editDialogLabel)
        val ecpmInput = dialogView.findViewById<EditText>(R.id.ecpmInput)
        val priorityInput = dialogView.findViewById<EditText>(R.id.priorityInput)
        label.text = "Edit eCPM and Priority for ${AdTypeLabels[configInfo.type]}"

        AlertDialog.Builder(context)
            .setTitle("Edit Ad")
            .setView(dialogView)
            .setPositiveButton("Apply") { _, _ ->
                val ecpm = ecpmInput.text.toString().toFloatOrNull()
                // Both fields must parse: "2.5" and "3" call popEditAd(type, 2.5f, 3), whereas an
                // empty field or "abc" makes the value null and nothing is applied.
                val priority = priorityInput.text.toString().toIntOrNull()

                if (ecpm != null && priority != null) {
                    viewModel.popEditAd(configInfo.type, ecpm, priority)
                } else {
                    AlertDialog.Builder(context)
                        .setTitle("Invalid Input")
                        .setMessage("Please enter valid numbers for eCPM and Priority")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showMetricsDialog() {
        val snapshots = viewModel.getMetricsSnapshots()
        // With no snapshots there is nothing to pick in the spinner, so a plain message dialog is
        // shown instead and the metrics layout is never inflated.
        if (snapshots.isEmpty()) {
            AlertDialog.Builder(context)
                .setTitle("Metrics Snapshot")
                .setMessage("No metrics are available yet.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Sorting by label gives the spinner a stable order. typeOrder is the order the spinner
        // shows, replaced on each render; every lookup by position uses it.
        var typeOrder = snapshots.keys.sortedBy { AdTypeLabels[it] }
        val dialogView = View.inflate(context, R.layout.com_weldedor_layout_ad_repository_metrics_dialog, null)
        val formatSpinner = dialogView.findViewById<Spinner>(R.id.metricsFormatSpinner)
        val metricsContent = dialogView.findViewById<LinearLayout>(R.id.metricsContent)
        val refreshButton = dialogView.findViewById<Button>(R.id.metricsRefreshButton)

        // The dialog is only created here, not shown; it is shown after the first render, so it
        // opens with the spinner and cards already filled.
        val dialog =
            AlertDialog.Builder(context)
                .setTitle("Metrics Snapshot")
                .setView(dialogView)
                .setPositiveButton("Close", null)
                .create()

        formatSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Snapshots are read again on each selection, but the position is mapped
                    // against the order the spinner shows. A position out of that range is
                    // ignored.
                    val latestSnapshots = viewModel.getMetricsSnapshots()
                    val adType = typeOrder.getOrNull(position) ?: return
                    renderMetrics(metricsContent, latestSnapshots.getValue(adType))
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        refreshButton.setOnClickListener {
            // Uses the order the spinner shows only to name the selected type.
            // renderMetricsSnapshot then locates that type in the fresh order and returns that
            // order, so the selection survives a reordering.
            val selectedType = typeOrder.getOrNull(formatSpinner.selectedItemPosition)
            typeOrder = renderMetricsSnapshot(formatSpinner, metricsContent, selectedType)
        }

        // On the first render there is no previous choice, so the spinner starts at index 0, the
        // type whose label sorts first.
        typeOrder = renderMetricsSnapshot(formatSpinner, metricsContent, selectedAdType = null)
        dialog.show()
    }

    /**
     * Re-reads the snapshots, rebuilds the spinner from them and returns the new label-sorted
     * order so that the caller can replace its own. The previous choice is looked up in the new
     * order; if it is gone, indexOf returns -1, which is raised to 0. For example, with labels
     * sorted as [A, B, C] and C selected, index 2 is restored, and if C has vanished, A is
     * selected.
     */
    private fun renderMetricsSnapshot(
        formatSpinner: Spinner,
        metricsContent: LinearLayout,
        selectedAdType: AdType?,
    ): List<AdType> {
        val snapshots = viewModel.getMetricsSnapshots()
        val typeOrder = snapshots.keys.sortedBy { AdTypeLabels[it] }
        val selectedIndex = selectedAdType?.let { typeOrder.indexOf(it).coerceAtLeast(0) } ?: 0

        val adapter =
            ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                typeOrder.map { AdTypeLabels[it] },
            )
        // Setting a new adapter resets the spinner's selection, which is why setSelection follows.
        formatSpinner.adapter = adapter

        if (typeOrder.isNotEmpty()) {
            formatSpinner.setSelection(selectedIndex)
            renderMetrics(metricsContent, snapshots.getValue(typeOrder[selectedIndex]))
        } else {
            // If every snapshot has disappeared since the dialog opened, the old cards are cleared
            // and a single "Metrics" card with a status row takes their place.
            metricsContent.removeAllViews()
            addMetricsCard(metricsContent, "Metrics", ::addNoMetricsStatus)
        }
        return typeOrder
    }

    private fun addNoMetricsStatus(card: AdRepositoryMetricsCardView) {
        card.addMetric("Status", "No metrics are available yet.")
    }

    /**
     * Clears the container first, so repeated selections or refreshes replace the cards instead of
     * stacking them; the six cards always appear in this order.
     */
    private fun renderMetrics(
        container: LinearLayout,
        snapshot: MetricsSnapshot,
    ) {
        container.removeAllViews()

        addMetricsCard(container, "Starvation") { addStarvationMetrics(it, snapshot) }
        addMetricsCard(container, "Cache flow") { addCacheFlowMetrics(it, snapshot) }
        addMetricsCard(container, "Waterfall") { addWaterfallMetrics(it, snapshot) }
        addMetricsCard(container, "Retry") { addRetryMetrics(it, snapshot) }
        addMetricsCard(container, "Load demand") { addLoadDemandMetrics(it, snapshot) }
        addMetricsCard(container, "Show demand") { addShowDemandMetrics(it, snapshot) }
    }

    /**
     * The card is filled by the content lambda before it is added, and it takes the container's
     * full width and only the height its rows need.
     */
    private fun addMetricsCard(
        container: LinearLayout,
        title: String,
        content: (AdRepositoryMetricsCardView) -> Unit,
    ) {
        val card = AdRepositoryMetricsCardView(context)
        card.setTitle(title)
        content(card)
        container.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun addStarvationMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val starvation = snapshot.starvation
        // Values that may be null show "N/A" through formatNullableDuration, while non-null totals
        // go straight to formatDuration.
        view.addMetric("Time to first ad", formatNullableDuration(starvation.firstAdLatency))
        view.addMetric("Empty episodes", starvation.emptyEpisodes.toString())
        view.addMetric("Empty time · total", formatDuration(starvation.emptyTimeTotal))
        view.addMetric("Empty time · max", formatNullableDuration(starvation.emptyTimeMax))
        view.addMetric("Empty time · idle", formatDuration(starvation.emptyTimeIdle))
    }

    private fun addCacheFlowMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val cacheFlow = snapshot.cacheFlow

        view.addMetric("Ads added", cacheFlow.added.toString())
        view.addMetric("Ads used", cacheFlow.used.toString())
        view.addMetric("Ads expired", cacheFlow.expired.toString())
        view.addMetric("Ads dropped", cacheFlow.dropped.toString())
        view.addMetric("Ads discarded (not ready)", 0.toString())
        view.addSubheader("eCPM")
        view.addMetric("Added · average", formatEcpm(cacheFlow.addedEcpmAverage))
        view.addMetric("Added · min", formatEcpm(cacheFlow.addedEcpmMin))
        view.addMetric("Added · max", formatEcpm(cacheFlow.addedEcpmMax))
        view.addMetric("Lost · average", formatEcpm(cacheFlow.lostEcpmAverage))
    }

    private fun addWaterfallMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val waterfall = snapshot.waterfall
        view.addMetric("Attempts", waterfall.attempts.toString())
        view.addMetric("Fills", waterfall.fills.toString())
        view.addMetric("No fills", waterfall.noFills.toString())
        view.addMetric("Failures", waterfall.failures.toString())

        // Adds one subheader per source, followed by that source's rows, in the iteration order of
        // bySource.
        waterfall.bySource.forEach { (source, metrics) ->
            view.addSubheader(source)
            addSourceMetrics(metrics, view)
        }
    }

    private fun addSourceMetrics(
        metrics: SourceMetrics,
        view: AdRepositoryMetricsCardView,
    ) {
        view.addMetric("Attempts", metrics.attempts.toString())
        view.addMetric("Fills", metrics.fills.toString())
        view.addMetric("No fills", metrics.noFills.toString())
        view.addMetric("Failures", metrics.failures.toString())
        val averageLatency = metrics.loadLatencyAverage
        // toLong drops any fraction before formatting; if the average is a fractional value such
        // as 1234.7, it becomes 1234 and shows as "1.23 s".
        view.addMetric(
            "Load latency · avg",
            if (averageLatency != null) formatDuration(averageLatency.toLong()) else "N/A",
        )
        view.addMetric("Load latency · max", formatNullableDuration(metrics.loadLatencyMax))
        view.addMetric("eCPM · avg", formatEcpm(metrics.ecpmAverage))
        view.addMetric("eCPM · min", formatEcpm(metrics.ecpmMin))
        view.addMetric("eCPM · max", formatEcpm(metrics.ecpmMax))
    }

    private fun addRetryMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val retry = snapshot.retry
        view.addMetric("Activations", retry.activations.toString())
        view.addMetric("Wait · total", formatNullableDuration(retry.waitTotal))
        view.addMetric("Wait · while empty", formatDuration(retry.waitWhileEmpty))
        view.addMetric("Max delay", formatNullableDuration(retry.maxDelay))
        view.addMetric("Resets", retry.resets.toString())
    }

    private fun addLoadDemandMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val loadDemand = snapshot.loadDemand
        view.addMetric("Requests", loadDemand.requests.toString())
        view.addMetric("Deferred", loadDemand.deferred.toString())
        view.addMetric("Pending", loadDemand.pending.toString())
        // Like the source latency average, this is cut to whole milliseconds, and a null average
        // shows as "N/A".
        view.addMetric(
            "Resolution wait · avg",
            loadDemand.resolutionWaitAverage?.let { formatDuration(it.toLong()) } ?: "N/A",
        )
        view.addMetric("Resolution wait · max", formatNullableDuration(loadDemand.resolutionWaitMax))
        view.addMetric("IAF resolutions", loadDemand.iafResolutions.toString())
    }

    private fun addShowDemandMetrics(
        view: AdRepositoryMetricsCardView,
        snapshot: MetricsSnapshot,
    ) {
        val showDemand = snapshot.showDemand
        view.addMetric("Empty attempts", showDemand.emptyAttempts.toString())
    }

    /**
     * loadData is called before collection starts, and each list the flow emits replaces the
     * adapter's contents on the main dispatcher.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val dispatcherProvider = DispatcherProvider()
        scope = CoroutineScope(dispatcherProvider.main.value)

        viewModel.loadData()

        scope?.launch {
            viewModel.configurations.collect { configs ->
                adapter.submitList(configs)
            }
        }
    }

    /**
     * Collection is cancelled before onCleared, so no list reaches the adapter after the view
     * model is cleared; super is called last.
     */
    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        viewModel.onCleared()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Adds a new screen on top of the activity's existing content, filling it in both
         * directions; each call adds another instance.
         */
        fun showIn(activity: Activity) {
            activity.addContentView(
                AdRepositoryInspectorScreen(activity),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }

        /**
         * Rounds to three decimals and adds a leading dollar sign: 1.23456 becomes round(1234.56)
         * = 1235.0, then 1.235, giving "$1.235"; null gives "N/A".
         */
        private fun formatEcpm(ecpm: Double?): String {
            return ecpm?.let { "$${kotlin.math.round(it * 1000) / 1000}" } ?: "N/A"
        }

        /**
         * Picks the unit by size: 90000 gives "1.5 min", 1500 gives "1.50 s" and 999 gives "999
         * ms". Values of 59999 and below never use minutes.
         */
        private fun formatDuration(millis: Long): String {
            return when {
                millis >= 60_000L -> "${"%.1f".format(millis / 60_000.0)} min"
                millis >= 1_000L -> "${"%.2f".format(millis / 1_000.0)} s"
                else -> "$millis ms"
            }
        }

        private fun formatNullableDuration(millis: Long?): String {
            return millis?.let { formatDuration(it) } ?: "N/A"
        }
    }
}
