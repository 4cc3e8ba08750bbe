/*
 * Groups a list of service check results into a RecyclerView with section headers and state
 * badges. rebuildDisplayEntries filters allItems by currentCategory and splits them into an
 * available group, an unavailable group and a group for everything else. The result is a flat
 * displayEntries list that getItemCount, getItemViewType and onBindViewHolder all index into. Each
 * rebuild also reports counts for the whole list through onStatsChanged. updateAll, updateItem and
 * filterByCategory always rebuild displayEntries before calling notifyDataSetChanged, so the view
 * never reads a stale list. Card taps reach onItemClick unless the item is TESTING.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.ServiceCategory
import io.nekohasekai.sagernet.utils.ServiceStatusItem
import io.nekohasekai.sagernet.utils.ServiceTestState
import io.nekohasekai.sagernet.utils.Theme

/**
 * Service Diagnostics Adapter
 *
 * RecyclerView Adapter with Header grouping and clickable card interaction.
 */
class ServiceDiagnosticsAdapter(
    private val allItems: List<ServiceStatusItem>,
    private val onStatsChanged: ((Int, Int, Int) -> Unit)? = null,
    private val onItemClick: (ServiceStatusItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Category filter applied on every rebuild; ALL shows every item.
     */
    private var currentCategory: ServiceCategory = ServiceCategory.ALL
    /**
     * Flat list of headers and items in display order. RecyclerView positions index straight into
     * it, so it must be rebuilt before any notify call.
     */
    private val displayEntries = mutableListOf<DisplayEntry>()

    companion object {
        // View type ids returned by getItemViewType and matched in onCreateViewHolder; any value
        // other than TYPE_HEADER inflates an item row.
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1

        // Status color definitions
        private const val COLOR_GREEN = 0xFF10B981.toInt() // Completed (Green)
        private const val COLOR_RED = 0xFFEF4444.toInt() // Not unlocked (Red)
        private const val COLOR_GRAY = 0xFF9CA3AF.toInt() // Idle (Gray)
        private const val COLOR_ORANGE = 0xFFF59E0B.toInt() // Restricted

        // Blue is used only for the TESTING badge and never for a section header.
        private const val COLOR_BLUE = 0xFF3B82F6.toInt() // 检测中 (蓝色)
    }

    /**
     * Row model: a Header carries its finished title text, count, icon and tint, and an Item wraps
     * one service.
     */
    sealed class DisplayEntry {
        data class Header(val title: String, val count: Int, val iconRes: Int, val color: Int) :
            DisplayEntry()

        data class Item(val service: ServiceStatusItem) : DisplayEntry()
    }

    /**
     * Built once here so getItemCount is correct before the first layout; onStatsChanged is also
     * called from this point, during construction.
     */
    init {
        rebuildDisplayEntries()
    }

    /**
     * Rebuild grouped List based on filtering category
     */
    private fun rebuildDisplayEntries() {
        // Only this filtered list feeds the three groups.
        val items = getCurrentCategoryItems()

        // Group: Completed -> Not unlocked -> Queued/Others
        val completed = mutableListOf<ServiceStatusItem>()
        // Holds UNAVAILABLE items for the second section.
        val unlocked = mutableListOf<ServiceStatusItem>()
        // Every item that is neither AVAILABLE nor UNAVAILABLE lands here, including TESTING,
        // RESTRICTED and IDLE.
        val queuedOthers = mutableListOf<ServiceStatusItem>()

        // Order inside each group follows the order of allItems.
        items.forEach {
            when (it.state) {
                ServiceTestState.AVAILABLE -> completed.add(it)

                ServiceTestState.UNAVAILABLE -> unlocked.add(it)

                else -> queuedOthers.add(it)
            }
        }

        // Counts come from allItems, not the filtered list, so the stats stay the same across
        // category switches. Example: 2 AVAILABLE, 1 UNAVAILABLE, 1 TESTING and 1 IDLE report (2,
        // 1, 2).
        val availableCount = allItems.count { it.state == ServiceTestState.AVAILABLE }
        val unavailableCount = allItems.count { it.state == ServiceTestState.UNAVAILABLE }
        val otherCount = allItems.size - availableCount - unavailableCount
        onStatsChanged?.invoke(availableCount, unavailableCount, otherCount)

        // Cleared and refilled in place, so the list RecyclerView reads from stays the same
        // object.
        displayEntries.clear()

        // Empty groups get no header. With the example above under ALL, the entries are a header
        // and 2 items, a header and 1 item, then a header and 2 items, for 8 rows.
        if (completed.isNotEmpty()) {
            displayEntries.add(
                DisplayEntry.Header(
                    "已完成 (${completed.size})",
                    completed.size,
                    R.drawable.ic_baseline_check_circle_24,
                    COLOR_GREEN
                )
            )
            completed.forEach { displayEntries.add(DisplayEntry.Item(it)) }
        }

        if (unlocked.isNotEmpty()) {
            displayEntries.add(
                DisplayEntry.Header(
                    "未解锁 (${unlocked.size})",
                    unlocked.size,
                    R.drawable.ic_baseline_cancel_24,
                    COLOR_RED
                )
            )
            unlocked.forEach { displayEntries.add(DisplayEntry.Item(it)) }
        }

        if (queuedOthers.isNotEmpty()) {
            // The shorter label is used only when every item in the group is IDLE; any TESTING or
            // RESTRICTED item switches to the longer label.
            val emptyTitle =
                if (queuedOthers.any { it.state != ServiceTestState.IDLE }) "待检测 / 其他" else "待检测"
            displayEntries.add(
                DisplayEntry.Header(
                    "$emptyTitle (${queuedOthers.size})",
                    queuedOthers.size,
                    R.drawable.ic_baseline_info_24,
                    COLOR_ORANGE
                )
            )
            queuedOthers.forEach { displayEntries.add(DisplayEntry.Item(it)) }
        }
    }

    /**
     * Filter the currently displayed "Tab"
     */
    fun filterByCategory(category: ServiceCategory) {
        // Sets the filter, then rebuilds. notifyDataSetChanged redraws every row because the
        // positions of all entries may shift.
        currentCategory = category
        rebuildDisplayEntries()
        notifyDataSetChanged()
    }

    fun getCurrentCategoryItems(): List<ServiceStatusItem> {
        // Both branches return a new list, either a copy of allItems or a filtered one.
        return if (currentCategory == ServiceCategory.ALL) allItems.toList()
        else allItems.filter { it.category == currentCategory }
    }

    override fun getItemCount() = displayEntries.size

    /**
     * Header and Item are the only subclasses of the sealed DisplayEntry, so the when needs no
     * else branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (displayEntries[position]) {
            is DisplayEntry.Header -> TYPE_HEADER
            is DisplayEntry.Item -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val view =
                inflater.inflate(R.layout.item_diagnostics_section_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_service_diagnostics, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on onCreateViewHolder having built the holder type that getItemViewType
        // gave for this position.
        when (val entry = displayEntries[position]) {
            is DisplayEntry.Header -> (holder as HeaderViewHolder).bind(entry)
            is DisplayEntry.Item -> (holder as ItemViewHolder).bind(entry.service)
        }
    }

    // --- ViewHolders ---

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private val ivIcon: ImageView = view.findViewById(R.id.iv_section_icon)
        private val tvTitle: TextView = view.findViewById(R.id.tv_section_title)

        fun bind(header: DisplayEntry.Header) {
            ivIcon.setImageResource(header.iconRes)
            ivIcon.setColorFilter(header.color)
            tvTitle.text = header.title
            tvTitle.setTextColor(header.color)
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootCard: MaterialCardView = view.findViewById(R.id.card_service_root)
        private val viewIconBg: View = view.findViewById(R.id.view_icon_bg)
        private val icon: ImageView = view.findViewById(R.id.service_icon)

        private val tvName: TextView = view.findViewById(R.id.tv_service_name)
        private val tvSub: TextView = view.findViewById(R.id.tv_service_sub)

        private val layoutStatusBadge: LinearLayout = view.findViewById(R.id.layout_status_badge)
        private val viewStatusDot: View = view.findViewById(R.id.view_status_dot)
        private val pbBadgeTesting: ProgressBar = view.findViewById(R.id.pb_badge_testing)
        private val tvBadge: TextView = view.findViewById(R.id.tv_service_badge)

        private val btnRefresh: FrameLayout = view.findViewById(R.id.btn_item_refresh)

        /**
         * Helper function: creates an 8% opacity rounded background for the badge
         */
        private fun createBadge(density: Float, color: Int): GradientDrawable {
            // Alpha 21 out of 255 is about 8%, which keeps the hue of color but fades it behind
            // the badge text.
            val alphaColor = Color.argb(21, Color.red(color), Color.green(color), Color.blue(color))
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The radius is scaled by density so it is 12dp on every screen.
                cornerRadius = density * 12f
                setColor(alphaColor)
            }
        }

        /**
         * Helper function: sets a solid colored dot
         */
        private fun setDot(color: Int) {
            // A new drawable on each bind keeps the dot colour from being shared between recycled
            // rows.
            val dotBg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            viewStatusDot.background = dotBg
        }

        /**
         * Every view is written on each bind because holders are recycled and would otherwise keep
         * the previous item's look.
         */
        fun bind(item: ServiceStatusItem) {
            val context = itemView.context
            val density = context.resources.displayMetrics.density

            tvName.text = item.name
            icon.setImageResource(item.iconRes)

            tvSub.text = item.subtitle

            // 强制背景和描边色彩
            val isNightMode = Theme.usingNightMode(context)
            val isWhiteColor = Theme.isWhiteTheme(context)
            val isLightGray = Theme.isLightGrayTheme(context)
            // Night mode takes priority over the other two theme checks. If none of them holds,
            // background and stroke stay as the layout or an earlier bind left them.
            when {
                isNightMode -> rootCard.setCardBackgroundColor(Color.parseColor("#1B1B1E"))
                isWhiteColor -> rootCard.setCardBackgroundColor(Color.parseColor("#FCFCFD"))
                isLightGray -> rootCard.setCardBackgroundColor(Color.WHITE)
            }
            when {
                isNightMode ->rootCard.strokeColor = Color.parseColor("#29292E")
                isWhiteColor || isLightGray -> rootCard.strokeColor = Color.parseColor("#EBECF0")
            }
            // The icon circle has only two shades: dark in night mode and light otherwise.
            viewIconBg.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(if (isNightMode) "#28282D" else "#EAECEF"))
            }

            // State-based dynamic UI rendering
            when (item.state) {
                // TESTING swaps the dot for a spinner; every other state hides the spinner and
                // shows a coloured dot.
                ServiceTestState.TESTING -> {
                    viewStatusDot.visibility = View.GONE
                    pbBadgeTesting.visibility = View.VISIBLE

                    tvBadge.text = "检测中"
                    tvBadge.setTextColor(COLOR_BLUE)

                    layoutStatusBadge.background = createBadge(density, COLOR_BLUE)
                }

                ServiceTestState.AVAILABLE -> {
                    viewStatusDot.visibility = View.VISIBLE
                    pbBadgeTesting.visibility = View.GONE

                    setDot(COLOR_GREEN)

                    tvBadge.text = "已完成"
                    tvBadge.setTextColor(COLOR_GREEN)

                    layoutStatusBadge.background = createBadge(density, COLOR_GREEN)
                }

                ServiceTestState.RESTRICTED -> {
                    viewStatusDot.visibility = View.VISIBLE
                    pbBadgeTesting.visibility = View.GONE

                    setDot(COLOR_ORANGE)

                    tvBadge.text = "地区受限"
                    tvBadge.setTextColor(COLOR_ORANGE)

                    layoutStatusBadge.background = createBadge(density, COLOR_ORANGE)
                }

                ServiceTestState.UNAVAILABLE -> {
                    viewStatusDot.visibility = View.VISIBLE
                    pbBadgeTesting.visibility = View.GONE

                    setDot(COLOR_RED)

                    tvBadge.text = "未解锁"
                    tvBadge.setTextColor(COLOR_RED)

                    layoutStatusBadge.background = createBadge(density, COLOR_RED)
                }

                // IDLE shows a dash in place of a status label.
                ServiceTestState.IDLE -> {
                    viewStatusDot.visibility = View.VISIBLE
                    pbBadgeTesting.visibility = View.GONE

                    setDot(COLOR_GRAY)

                    tvBadge.text = "-"
                    tvBadge.setTextColor(COLOR_GRAY)

                    layoutStatusBadge.background = createBadge(density, COLOR_GRAY)
                }
            }

            // --- Interaction logic binding ---
            // Refresh button and whole card share one click handler; ignored while testing
            val clickListener = View.OnClickListener {
                // The state is read when the click happens, not when the row is bound.
                if (item.state != ServiceTestState.TESTING) {
                    onItemClick(item)
                }
            }

            // The refresh button and the whole card share this one listener.
            btnRefresh.setOnClickListener(clickListener)
            rootCard.setOnClickListener(clickListener)
        }
    }

    /**
     * Rebuilds the groups after item states change, since a change can move an item to another
     * section and alter header counts.
     */
    fun updateAll() {
        rebuildDisplayEntries()
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the whole list, as updateAll does, because one item's new state can move it between
     * groups and shift the position of every later row.
     */
    fun updateItem(item: ServiceStatusItem) {
        rebuildDisplayEntries()
        notifyDataSetChanged()
    }
}
