/*
 * Renders one cache configuration as a collapsible card: a header with type label, limits summary,
 * a colored count badge and a chevron, then action buttons and one row per cached item. `bind`
 * resets every visible property, listener and child row on each call, so a recycled card carries
 * nothing over from its previous item. Views are looked up through getters on every access, after
 * `init` has inflated the layout into this view. Collapse and button actions run the lambdas
 * passed to `bind`; the card itself holds no state.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.adrepository.view.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.etermax.xmediator.core.R
import com.weldedor.android.xmediator.core.debuggingsuite.adrepository.domain.ConfigInfo
import com.weldedor.android.xmediator.core.internal.AdType
import com.weldedor.android.xmediator.core.internal.AdTypeLabels

internal class AdRepositorySectionCardView(context: Context) : LinearLayout(context) {

    private val headerRow: LinearLayout get() = findViewById(R.id.headerRow)
    private val collapseIcon: ImageView get() = findViewById(R.id.collapseIcon)
    private val titleText: TextView get() = findViewById(R.id.titleText)
    private val subtitleText: TextView get() = findViewById(R.id.subtitleText)
    private val countBadge: TextView get() = findViewById(R.id.countBadge)
    private val headerDivider: View get() = findViewById(R.id.headerDivider)
    private val emptyStateText: TextView get() = findViewById(R.id.emptyStateText)
    private val itemsContainer: LinearLayout get() = findViewById(R.id.itemsContainer)
    private val contentContainer: LinearLayout get() = findViewById(R.id.contentContainer)
    private val infoButton: TextView get() = findViewById(R.id.infoButton)
    private val popButton: Button get() = findViewById(R.id.popButton)
    private val editButton: Button get() = findViewById(R.id.editButton)
    private val showButton: Button get() = findViewById(R.id.showButton)

    init {
        // Orientation is set before inflating so the inflated children stack vertically in this
        // `LinearLayout`.
        orientation = VERTICAL
        inflate(context, R.layout.com_weldedor_layout_ad_repository_section_card, this)
    }

    fun bind(
        config: ConfigInfo,
        isCollapsed: Boolean,
        onCollapseToggle: () -> Unit,
        onInfoClick: () -> Unit,
        onPopClick: () -> Unit,
        onEditClick: () -> Unit,
        onShowClick: () -> Unit,
    ) {
        titleText.text = AdTypeLabels.label(config.type)
        // For example, min 2, max 5 and one placement give "min 2 · max 5 · 1 placement"; zero or
        // two placements use the plural.
        subtitleText.text = buildString {
            append("min ")
            append(config.minCache)
            append(" · max ")
            append(config.maxCache)
            append(" · ")
            append(config.placements.size)
            append(" ")
            append(if (config.placements.size == 1) "placement" else "placements")
        }

        // Badge color reflects the cache count against the min/max limits.
        when {
            // The branches are tested in order: with min 2 and max 5, a count of 1 is red, 2 to 4
            // yellow and 5 or more green; if min exceeds max, red wins for counts below min.
            config.cacheCount < config.minCache -> {
                countBadge.setTextAppearance(R.style.DebuggingSuiteTheme_Text_Chip_Red)
                countBadge.setBackgroundResource(R.drawable.com_weldedor_drawable_chip_background_red)
            }

            config.cacheCount >= config.maxCache -> {
                countBadge.setTextAppearance(R.style.DebuggingSuiteTheme_Text_Chip_Green)
                countBadge.setBackgroundResource(R.drawable.com_weldedor_drawable_chip_background_green)
            }

            else -> {
                countBadge.setTextAppearance(R.style.DebuggingSuiteTheme_Text_Chip_Yellow)
                countBadge.setBackgroundResource(R.drawable.com_weldedor_drawable_chip_background_yellow)
            }
        }
        countBadge.text = config.cacheCount.toString()

        // A right chevron marks a collapsed section and a down chevron an expanded one.
        collapseIcon.setImageResource(
            if (isCollapsed) R.drawable.com_weldedor_drawable_chevron_right
            else R.drawable.com_weldedor_drawable_chevron_down
        )
        // Only the body and divider hide; the header row stays visible so it can be tapped to
        // expand again.
        contentContainer.visibility = if (isCollapsed) GONE else VISIBLE
        headerDivider.visibility = if (isCollapsed) GONE else VISIBLE

        // Listeners are replaced on every bind so a reused card never fires lambdas that captured
        // a previous item.
        headerRow.setOnClickListener { onCollapseToggle() }
        infoButton.setOnClickListener { onInfoClick() }
        popButton.setOnClickListener { onPopClick() }
        editButton.setOnClickListener { onEditClick() }
        showButton.setOnClickListener { onShowClick() }

        // The listener is still attached, but a disabled button receives no clicks, so Show acts
        // only for `ShowableAdType` configs.
        val showable = config.type is AdType.ShowableAdType
        showButton.isEnabled = showable
        showButton.setTextColor(
            context.getColor(if (showable) R.color.com_weldedor_color_primary else R.color.com_weldedor_color_gray_500)
        )

        // Rebuild items
        itemsContainer.removeAllViews()
        // The container is cleared first because a recycled card would otherwise keep rows from
        // its earlier item; an empty list shows the empty-state text instead.
        emptyStateText.visibility = if (config.cachedItems.isEmpty()) VISIBLE else GONE
        itemsContainer.visibility = if (config.cachedItems.isEmpty()) GONE else VISIBLE

        config.cachedItems.forEachIndexed { index, itemInfo ->
            val row = AdRepositoryCachedItemRowView(context)
            row.bind(itemInfo)
            // Every row but the last gets a divider: with three items, indices 0 and 1 show one
            // and index 2 does not.
            row.setDividerVisible(index < config.cachedItems.lastIndex)
            itemsContainer.addView(
                row,
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }
}
