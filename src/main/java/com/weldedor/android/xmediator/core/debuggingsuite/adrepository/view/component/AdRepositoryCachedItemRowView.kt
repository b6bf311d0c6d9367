/*
 * Inflates the cached-item row layout into this vertical layout and fills its texts from one
 * CachedAd; the section card decides whether the row's divider shows.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.component

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.internal.CachedAd

/** One cached ad in a section card: its source, eCPM and priority. */
internal class AdRepositoryCachedItemRowView(context: Context) : LinearLayout(context) {

    /**
     * Each getter looks its view up again on every access, inside the layout that init inflates.
     */
    private val sourceText: TextView get() = findViewById(R.id.cachedItemSource)
    private val ecpmText: TextView get() = findViewById(R.id.cachedItemEcpm)
    private val priorityText: TextView get() = findViewById(R.id.cachedItemPriority)
    private val divider: View get() = findViewById(R.id.cachedItemDivider)

    init {
        orientation = VERTICAL
        inflate(context, R.layout.com_weldedor_layout_ad_repository_cached_item_row, this)
    }

    fun bind(item: CachedAd) {
        sourceText.text = item.source
        // The first dollar sign is literal, so an eCPM of 2.5 reads eCPM $2.5.
        ecpmText.text = "eCPM $${item.ecpm}"
        priorityText.text = "priority ${item.priority}"
    }

    fun setDividerVisible(visible: Boolean) {
        // GONE also frees the divider's space, which INVISIBLE would keep.
        divider.visibility = if (visible) VISIBLE else GONE
    }
}
