/*
 * Builds a card with a title and a vertical list of rows appended one call at a time.
 * `addSubheader` and `addMetric` inflate their own row layouts into `rowsContainer`, and rows show
 * in call order. Nothing removes rows, so each call adds to what is already there.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.component

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.etermax.xmediator.core.R

internal class AdRepositoryMetricsCardView(context: Context) : FrameLayout(context) {

    /**
     * Each access runs `findViewById` again; it works only after the layout inflated in `init` is
     * attached.
     */
    private val titleText: TextView get() = findViewById(R.id.metricsCardTitle)
    private val rowsContainer: LinearLayout get() = findViewById(R.id.metricsCardRows)

    init {
        inflate(context, R.layout.com_weldedor_layout_ad_repository_metrics_card, this)
    }

    fun setTitle(title: String) {
        titleText.text = title
    }

    /**
     * Appends a subheader row used to group the metrics that follow it.
     */
    fun addSubheader(title: String) {
        // Passing the parent with `attachToRoot` false lets the row's XML layout params resolve
        // against `rowsContainer` before the explicit `addView`.
        val row = LayoutInflater.from(context).inflate(
            R.layout.com_weldedor_layout_ad_repository_metric_subheader,
            rowsContainer,
            false,
        )
        row.findViewById<TextView>(R.id.metricSubheader).text = title
        rowsContainer.addView(row)
    }

    /**
     * A metric row placed after `addSubheader` is visually grouped under that subheader, since
     * only call order sets position.
     */
    fun addMetric(label: String, value: String) {
        val row = LayoutInflater.from(context).inflate(
            R.layout.com_weldedor_layout_ad_repository_metric_row,
            rowsContainer,
            false,
        )
        row.findViewById<TextView>(R.id.metricLabel).text = label
        row.findViewById<TextView>(R.id.metricValue).text = value
        rowsContainer.addView(row)
    }
}
