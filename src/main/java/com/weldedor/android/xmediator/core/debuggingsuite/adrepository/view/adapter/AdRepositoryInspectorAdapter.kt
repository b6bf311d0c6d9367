/*
 * Shows one section card per `ConfigInfo` in a `RecyclerView` and keeps the collapsed or expanded
 * state of each section in the adapter instead of in the data. Each bind passes the item, its
 * collapsed flag and click lambdas to `AdRepositorySectionCardView.bind`. Toggling a header flips
 * the item's `AdType` in `collapsedTypes` and rebinds that row. Button clicks go to the nullable
 * public callbacks that the owner assigns. `DIFF_CALLBACK` treats items with the same `AdType` as
 * the same row.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.ConfigInfo
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.component.AdRepositorySectionCardView
import com.weldedor.android.xmediator.core.internal.AdType

internal class AdRepositoryInspectorAdapter :
    ListAdapter<ConfigInfo, AdRepositoryInspectorAdapter.SectionViewHolder>(DIFF_CALLBACK) {

    /** Local record of which sections the user has collapsed, keyed by `AdType`. */
    private val collapsedTypes = mutableSetOf<AdType>()

    /**
     * The callbacks are read when a click happens, not at bind time, so they can be assigned after
     * a list is submitted; while one is null, its clicks do nothing.
     */
    var onInfoClick: ((ConfigInfo) -> Unit)? = null
    var onPopClick: ((ConfigInfo) -> Unit)? = null
    var onEditClick: ((ConfigInfo) -> Unit)? = null
    var onShowClick: ((ConfigInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val card = AdRepositorySectionCardView(parent.context)
        card.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        return SectionViewHolder(card)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val item = getItem(position)
        // Collapsed state is keyed by type, not stored on the item, so it survives a new
        // `submitList` for the same type, and items sharing a type share one state.
        val isCollapsed = item.type in collapsedTypes
        holder.view.bind(
            config = item,
            isCollapsed = isCollapsed,
            onCollapseToggle = { toggleCollapsed(item, holder) },
            onInfoClick = { dispatchInfoClick(item) },
            onPopClick = { dispatchPopClick(item) },
            onEditClick = { dispatchEditClick(item) },
            onShowClick = { dispatchShowClick(item) },
        )
    }

    private fun toggleCollapsed(item: ConfigInfo, holder: SectionViewHolder) {
        if (item.type in collapsedTypes) {
            collapsedTypes.remove(item.type)
        } else {
            collapsedTypes.add(item.type)
        }
        // The position is read at click time because the bound position may have shifted since
        // binding; on `NO_POSITION` the set still changes and the next bind shows it.
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)
    }

    private fun dispatchInfoClick(item: ConfigInfo) { onInfoClick?.invoke(item) }
    private fun dispatchPopClick(item: ConfigInfo) { onPopClick?.invoke(item) }
    private fun dispatchEditClick(item: ConfigInfo) { onEditClick?.invoke(item) }
    private fun dispatchShowClick(item: ConfigInfo) { onShowClick?.invoke(item) }

    class SectionViewHolder(val view: AdRepositorySectionCardView) : RecyclerView.ViewHolder(view)

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ConfigInfo>() {
            // Row identity is the `AdType` alone, so DiffUtil matching assumes each type appears
            // at most once per list.
            override fun areItemsTheSame(oldItem: ConfigInfo, newItem: ConfigInfo): Boolean =
                oldItem.type == newItem.type

            // Any difference reported by `ConfigInfo.equals` causes the row to be rebound with the
            // new item.
            override fun areContentsTheSame(oldItem: ConfigInfo, newItem: ConfigInfo): Boolean =
                oldItem == newItem
        }
    }
}
