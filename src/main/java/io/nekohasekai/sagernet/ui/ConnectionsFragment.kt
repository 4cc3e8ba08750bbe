/*
 * Shows the proxy core's live and closed connections as a filterable, sortable list, and refreshes
 * it by polling while the screen is visible and not paused. Each poll runs `fetchConnections`. It
 * reads connection JSON from the bound service, or from the local HTTP connections endpoint when
 * the service gives nothing and that API is enabled. It parses the JSON into `ConnectionItem`s off
 * the main thread and then applies the results on the main thread. Per-connection speeds come from
 * byte deltas against the previous poll's traffic snapshot. Every UI change runs through
 * `applyFilter`, which rebuilds the visible list from the current tab, chip filter, search text
 * and sort. An open detail sheet is re-rendered after each poll with the newest state of its
 * connection.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.isIpAddress
import java.net.Proxy
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all list state in fields that are read and written on the main thread; only parsing and
 * network or service calls run on `Dispatchers.IO`, and their results come back through
 * `FetchSnapshot`.
 */
class ConnectionsFragment : ToolbarFragment(R.layout.layout_connections) {

    companion object {
        /**
         * Bundle key for a search string that is put into the search box once, when the view is
         * created.
         */
        const val ARG_INITIAL_SEARCH = "initial_search"
        private const val FILTER_ALL = "ALL"
        /**
         * Outbound filter keys are this prefix followed by the outbound name, so one
         * `selectedFilterKey` string can hold either a fixed filter or a specific outbound.
         */
        private const val FILTER_OUTBOUND_PREFIX = "OUTBOUND:"
        private const val FILTER_PROXY = "PROXY"
        private const val FILTER_DIRECT = "DIRECT"
        private const val FILTER_TCP = "TCP"
        private const val FILTER_UDP = "UDP"

        /**
         * Green marks download figures and blue marks upload figures, in the rows, the totals line
         * and the detail sheet.
         */
        private val COLOR_GREEN = "#10B981".toColorInt()
        private val COLOR_BLUE = "#3B82F6".toColorInt()

        /**
         * Lets `ListAdapter` diff each freshly parsed list against the one shown, so closed rows
         * whose fields did not change between polls are not rebound.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ConnectionItem>() {
            // Identity includes `active`, so a connection that moves from the active list to
            // history counts as a different row rather than a changed one.
            override fun areItemsTheSame(oldItem: ConnectionItem, newItem: ConnectionItem): Boolean {
                return oldItem.id == newItem.id && oldItem.active == newItem.active
            }

            // Compares only the fields a row or the detail sheet displays; `icon`, ports and
            // `rawJson` are left out, so changes to those alone do not rebind a row. Active rows
            // are always rebound so their relative age text stays current.
            override fun areContentsTheSame(oldItem: ConnectionItem, newItem: ConnectionItem): Boolean {
                return !newItem.active &&
                    oldItem.appName == newItem.appName &&
                    oldItem.network == newItem.network &&
                    oldItem.protocol == newItem.protocol &&
                    oldItem.inboundType == newItem.inboundType &&
                    oldItem.host == newItem.host &&
                    oldItem.destinationIp == newItem.destinationIp &&
                    oldItem.rule == newItem.rule &&
                    oldItem.upload == newItem.upload &&
                    oldItem.download == newItem.download &&
                    oldItem.uploadSpeed == newItem.uploadSpeed &&
                    oldItem.downloadSpeed == newItem.downloadSpeed &&
                    oldItem.chainsDisplay == newItem.chainsDisplay &&
                    oldItem.outbound == newItem.outbound &&
                    oldItem.closedMs == newItem.closedMs
            }
        }

        // Switching tabs refreshes the button labels and the visible list but does not fetch; the
        // next poll fills in fresh data.
        @JvmStatic
        fun handleViewClick0(fragment: ConnectionsFragment, view: View) = with(fragment) {
            if (showClosed) {
                showClosed = false
                updateTabActionUi()
                applyFilter()
            }
        }

        @JvmStatic
        fun handleViewClick1(fragment: ConnectionsFragment, view: View) = with(fragment) {
            if (!showClosed) {
                showClosed = true
                updateTabActionUi()
                applyFilter()
            }
        }

        // Pausing cancels the polling job, so the list freezes on the last snapshot; resuming
        // starts a new job that fetches at once.
        @JvmStatic
        fun handleViewClick2(fragment: ConnectionsFragment, view: View) = with(fragment) {
            isPaused = !isPaused
            updatePauseUi()
            if (isPaused) {
                stopPolling()
            } else {
                startPolling()
            }
        }

        @JvmStatic
        fun handleViewClick3(fragment: ConnectionsFragment, view: View) {
            fragment.handleBulkAction()
        }

        // Builds a fresh popup on each tap, so the arrow suffix marks the current field and its
        // current direction.
        @JvmStatic
        fun handleViewClick4(fragment: ConnectionsFragment, anchor: View) = with(fragment) {
            val popup = PopupMenu(requireContext(), anchor)
            SortField.entries.forEachIndexed { index, field ->
                val suffix = if (field == sortField) {
                    if (sortDescending) " ↓" else " ↑"
                } else {
                    ""
                }
                // The menu item id is the index into `SortField.entries`, which the click handler
                // maps back to a field.
                popup.menu.add(Menu.NONE, index, index, getString(field.labelRes) + suffix)
            }
            popup.setOnMenuItemClickListener(ConnectionsFragmentMenuChipListener(this))
            popup.show()
        }

        @JvmStatic
        fun handleViewClick5(fragment: ConnectionsFragment, view: View) = with(fragment) {
            sortDescending = !sortDescending
            updateSortOrderIcon()
            applyFilter()
        }

        @JvmStatic
        fun handleViewClick6(fragment: ConnectionsFragment, view: View) = with(fragment) {
            isRegexEnabled = !isRegexEnabled
            updateRegexButtonUi()
            applyFilter()
        }

        // Clearing the text runs the search watcher, which resets the keyword, hides this button
        // and filters again.
        @JvmStatic
        fun handleViewClick7(fragment: ConnectionsFragment, view: View) {
            fragment.etSearch?.setText("")
        }

        // Picking a field keeps `sortDescending` as it is; only the arrow button flips the
        // direction.
        @JvmStatic
        fun handleMenuItemClick(fragment: ConnectionsFragment, item: MenuItem): Boolean = with(fragment) {
            val selected = SortField.entries.getOrNull(item.itemId) ?: return false
            sortField = selected
            tvSortSelector?.setText(selected.labelRes)
            applyFilter()
            true
        }

        // Only a change to a different key filters again; an event with nothing checked is
        // ignored, so the previous filter stays.
        @JvmStatic
        fun handleChipCheckedChanged(fragment: ConnectionsFragment, group: ChipGroup, checkedIds: MutableList<Int>): Unit = with(fragment) {
            val checkedChipId = checkedIds.firstOrNull() ?: return
            val chip = group.findViewById<Chip>(checkedChipId) ?: return
            val tag = chip.tag as? String
            // A chip without a string tag counts as ALL.
            val nextKey = tag ?: FILTER_ALL
            if (nextKey != selectedFilterKey) {
                selectedFilterKey = nextKey
                applyFilter()
            }
        }

        /** The detail sheet's id row: copies the connection id. */
        @JvmStatic
        fun handleContextClick0(ref: Ref.ObjectRef<*>, ctx: Context, view: View) {
            val currentItem = ref.element as? ConnectionItem ?: return
            if (SagerNet.trySetPrimaryClip(currentItem.id)) {
                Toast.makeText(ctx, R.string.copy_success, Toast.LENGTH_SHORT).show()
            }
        }

        /** The raw tab's copy button: copies the connection's JSON. */
        @JvmStatic
        fun handleContextClick1(ref: Ref.ObjectRef<*>, ctx: Context, view: View) {
            val currentItem = ref.element as? ConnectionItem ?: return
            if (SagerNet.trySetPrimaryClip(currentItem.rawJson)) {
                Toast.makeText(ctx, R.string.copy_success, Toast.LENGTH_SHORT).show()
            }
        }

        // The copy menu lists only the fields that are present, with the connection id always
        // last.
        @JvmStatic
        fun handleContextClick2(ref: Ref.ObjectRef<*>, ctx: Context, view: View) {
            val targetItem = ref.element as? ConnectionItem ?: return
            // An insertion-ordered map keeps the labels and values in the same order, so the
            // chosen index picks the matching value.
            val copyItems = linkedMapOf<String, String>()
            if (targetItem.rawHost.isNotBlank() && targetItem.rawHost != "未知目标") {
                copyItems["主机地址 (${targetItem.host})"] = targetItem.rawHost
            }
            if (targetItem.destinationIp.isNotBlank()) {
                copyItems["目标 IP (${targetItem.destinationIp})"] = targetItem.destinationIp
            }
            if (targetItem.packageName.isNotBlank()) {
                copyItems["应用包名 (${targetItem.packageName})"] = targetItem.packageName
            }
            if (targetItem.rule.isNotBlank()) {
                copyItems["命中规则"] = targetItem.rule
            }
            if (targetItem.chainsDisplay.isNotBlank()) {
                copyItems["代理链路"] = targetItem.chainsDisplay
            }
            copyItems["连接 ID"] = targetItem.id

            // Labels are built from the same map as the values, so `values[which]` is the value
            // for the chosen label.
            val labels = copyItems.keys.toTypedArray()
            val values = copyItems.values.toTypedArray()
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.connections_copy)
                .setItems(labels) { _, which ->
                    if (SagerNet.trySetPrimaryClip(values[which])) {
                        Toast.makeText(ctx, R.string.copy_success, Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
        }

        /** Confirms clearing the history through the bound service. */
        @JvmStatic
        fun handleDialogButton0(fragment: ConnectionsFragment, service: ISagerNetService, dialog: DialogInterface?, which: Int) {
            fragment.viewScope()?.launch(Dispatchers.IO) {
                fragment.clearHistoryInBackground(service)
            }
        }

        /**
         * The detail sheet on show: 85% of the screen height, opened fully expanded, with the
         * collapsed state skipped; e.g. a 2400 px tall screen gives a 2040 px sheet.
         */
        @JvmStatic
        fun handleShow(sheet: BottomSheetDialog, context: Context, dialog: DialogInterface?) {
            val bottomSheet = sheet.findViewById<FrameLayout>(io.nekohasekai.sagernet.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val layoutParams = bottomSheet.layoutParams
                layoutParams.height = (context.resources.displayMetrics.heightPixels * 0.85f).toInt()
                bottomSheet.layoutParams = layoutParams
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        /** Confirms closing every active connection through the bound service. */
        @JvmStatic
        fun handleDialogButton1(fragment: ConnectionsFragment, service: ISagerNetService, dialog: DialogInterface?, which: Int) {
            fragment.closeAllActive(service)
        }

        // Redraws every field from the given item; the chip group and hop card container are
        // cleared first, so repeated calls do not stack views.
        @JvmStatic
        fun bindConnectionDetails(
            currentItemRef: Ref.ObjectRef<*>,
            fragment: ConnectionsFragment,
            tvId: TextView, tvStatus: TextView, tvType: TextView, tvTime: TextView, tvRule: TextView,
            ivAppIcon: ImageView,
            tvProcess: TextView, tvSourceIp: TextView, tvSourcePort: TextView,
            tvHost: TextView, tvDestIp: TextView, tvIpVersion: TextView,
            tvDownloadTotal: TextView, tvUploadTotal: TextView, tvDownloadSpeed: TextView, tvUploadSpeed: TextView,
            tvChainsSummary: TextView, tvOutbound: TextView,
            chipGroupProxies: ChipGroup,
            chainContainer: LinearLayout,
            trafficSummary: TextView,
            rawJson: TextView,
            btnCloseConn: com.google.android.material.button.MaterialButton,
            tvGeoAsn: TextView, tvGeoLocation: TextView, tvGeoOrg: TextView,
            geoLoadedIpRef: Ref.ObjectRef<*>,
            dialog: BottomSheetDialog,
            item: ConnectionItem,
        ): Unit = with(fragment) {
            // The refs are the sheet's own: the item it shows and the IP its lookup line is for.
            @Suppress("UNCHECKED_CAST")
            val currentItem = currentItemRef as Ref.ObjectRef<ConnectionItem>
            @Suppress("UNCHECKED_CAST")
            val geoLoadedIp = geoLoadedIpRef as Ref.ObjectRef<String>
            val it = item
            currentItem.element = it
            // Stops after recording the item if the fragment was detached, since formatting and
            // inflating need a context.
            val renderContext = context ?: return
            tvId.text = it.id
            tvStatus.text = if (it.active) "活跃连接" else "已关闭"
            tvStatus.setTextColor(if (it.active) COLOR_GREEN else resolveSecondaryTextColor())
            // A blank inbound type shows as tun, and the protocol is added in parentheses only
            // when present, e.g. `tun | tcp (tls)`.
            tvType.text = "${it.inboundType.ifBlank { "tun" }} | ${it.network.lowercase()}${if (it.protocol.isNotBlank()) " (" + it.protocol + ")" else ""}"
            tvTime.text = formatRelativeTime(it)
            tvRule.text = it.rule

            if (it.icon != null) ivAppIcon.setImageDrawable(it.icon)
            else ivAppIcon.setImageResource(R.drawable.ic_navigation_apps)

            tvProcess.text = buildString {
                append(it.appName)
                // The process path is added only when it is present and differs from the app
                // label, so a label alone is not shown twice.
                if (it.processPath.isNotBlank() && it.processPath != it.appName) {
                    append(" · ")
                    append(it.processPath)
                }
            }
            tvSourceIp.text = it.sourceIp.ifBlank { "-" }
            tvSourcePort.text = if (it.sourcePort > 0) it.sourcePort.toString() else "-"

            tvHost.text = it.host
            tvDestIp.text = it.destinationIp.ifBlank { "-" }
            tvIpVersion.text = it.ipVersion.ifBlank { "-" }

            tvDownloadTotal.text = Formatter.formatFileSize(renderContext, it.download)
            tvUploadTotal.text = Formatter.formatFileSize(renderContext, it.upload)
            tvDownloadSpeed.text = "${Formatter.formatFileSize(renderContext, it.downloadSpeed)}/s"
            tvUploadSpeed.text = "${Formatter.formatFileSize(renderContext, it.uploadSpeed)}/s"

            tvChainsSummary.text = it.chainsDisplay
            tvOutbound.text = if (it.outboundType.isNotBlank()) {
                "${it.outbound} (${it.outboundType.uppercase()})"
            } else {
                it.outbound.ifBlank { "-" }
            }

            val inflater = LayoutInflater.from(renderContext)
            chipGroupProxies.removeAllViews()
            it.chainsList.forEachIndexed { index, chain ->
                val chip = inflater.inflate(R.layout.item_doc_category_chip, chipGroupProxies, false) as com.google.android.material.chip.Chip
                chip.isCheckable = false
                chip.isClickable = false
                // Marks only the last chip, the final outbound, as checked; for a single-hop chain
                // that hop is both first and last.
                chip.isChecked = index == it.chainsList.lastIndex
                chip.text = chain
                chip.setTextSize(12f)
                chipGroupProxies.addView(chip)
            }

            chainContainer.removeAllViews()
            val pad12 = dp2px(12)
            val pad10 = dp2px(10)
            val pad8 = dp2px(8)

            // The first card is always the inbound, followed by one card per chain hop, with only
            // the final hop highlighted.
            addHopCard(
                ctx = renderContext,
                layout = chainContainer,
                bottomMargin = pad8,
                paddingHorizontal = pad12,
                paddingVertical = pad10,
                title = "入站：${it.inboundType.ifBlank { "tun" }}",
                subtitle = "协议：${it.network}${if (it.protocol.isNotBlank()) " / ${it.protocol}" else ""}",
                isHighlighted = false,
            )

            // The final hop's subtitle includes the outbound type when known; earlier hops are
            // numbered from 1.
            it.chainsList.forEachIndexed { index, chain ->
                val isLast = index == (it.chainsList.lastIndex)
                val subtitle = if (isLast && it.outboundType.isNotBlank()) {
                    "最终出站 · 协议类型：${it.outboundType.uppercase()}"
                } else if (isLast) {
                    "最终出站"
                } else {
                    "策略组 / 中继路由第 ${index + 1} 跳"
                }
                addHopCard(
                    ctx = renderContext,
                    layout = chainContainer,
                    bottomMargin = pad8,
                    paddingHorizontal = pad12,
                    paddingVertical = pad10,
                    title = "↳ $chain",
                    subtitle = subtitle,
                    isHighlighted = isLast,
                )
            }

            trafficSummary.text = "实时速度：▼ ${Formatter.formatFileSize(renderContext, it.downloadSpeed)}/s  ▲ ${Formatter.formatFileSize(renderContext, it.uploadSpeed)}/s  ·  累计：▼ ${Formatter.formatFileSize(renderContext, it.download)}  ▲ ${Formatter.formatFileSize(renderContext, it.upload)}"
            rawJson.text = it.rawJson
            btnCloseConn.visibility = if (it.active) View.VISIBLE else View.GONE

            // The lookup line is reset only when the destination IP changes between renders; a
            // blank IP shows a fixed message with the location and org rows hidden.
            val ip = it.destinationIp
            if (ip.isBlank()) {
                tvGeoAsn.text = "暂无解析 IP 归属信息"
                tvGeoLocation.visibility = View.GONE
                tvGeoOrg.visibility = View.GONE
            } else if (geoLoadedIp.element != ip) {
                geoLoadedIp.element = ip
                tvGeoAsn.text = "$ip（正在查询归属信息...）"
                tvGeoLocation.visibility = View.GONE
                tvGeoOrg.visibility = View.GONE
                viewScope()?.launch {
                    // Only touch the views while this dialog still shows the same destination
                    if (!dialog.isShowing || currentItem.element.destinationIp != ip) return@launch
                    tvGeoAsn.text = ip
                }
            }
        }
    }

    /**
     * Sort choices shown in the sort popup; the popup uses each entry's index in `entries` as its
     * menu item id.
     */
    enum class SortField(val labelRes: Int) {
        TIME(R.string.connections_sort_time),
        DOWNLOAD_SPEED(R.string.connections_sort_download_speed),
        UPLOAD_SPEED(R.string.connections_sort_upload_speed),
        DOWNLOAD(R.string.connections_sort_download),
        UPLOAD(R.string.connections_sort_upload),
        HOST(R.string.connections_sort_host),
    }

    /**
     * One connection as parsed from either JSON source; `host` is the display form with the port,
     * `rawHost` is the bare host, and `chainsList` is ordered from first hop to final outbound.
     */
    data class ConnectionItem(
        val id: String,
        val active: Boolean,
        val appName: String,
        val packageName: String,
        val processPath: String,
        val uid: Int,
        val icon: Drawable?,
        val network: String,
        val protocol: String,
        val inbound: String,
        val inboundType: String,
        val sourceIp: String,
        val sourcePort: Int,
        val host: String,
        val rawHost: String,
        val port: Int,
        val destinationIp: String,
        val ipVersion: String,
        val rule: String,
        val upload: Long,
        val download: Long,
        val uploadSpeed: Long,
        val downloadSpeed: Long,
        val chainsList: List<String>,
        val chainsDisplay: String,
        val outbound: String,
        val outboundType: String,
        val startMs: Long,
        val closedMs: Long,
        val rawJson: String,
    )

    /**
     * Binds rows from the latest list given to `submitList` by `applyFilter`.
     */
    inner class ConnectionsAdapter : ListAdapter<ConnectionItem, ConnectionViewHolder>(DIFF_CALLBACK) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_connection, parent, false)
            return ConnectionViewHolder(view)
        }

        override fun onBindViewHolder(holder: ConnectionViewHolder, position: Int) {
            val item = getItem(position)
            holder.bind(item)
        }
    }

    /**
     * Row views are looked up once per holder, and `bind` fills them again for each item the
     * holder is recycled to.
     */
    inner class ConnectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.conn_app_icon)
        val appName: TextView = view.findViewById(R.id.conn_app_name)
        val network: TextView = view.findViewById(R.id.conn_network)
        val time: TextView = view.findViewById(R.id.conn_time)
        val host: TextView = view.findViewById(R.id.conn_host)
        val rule: TextView = view.findViewById(R.id.conn_rule)
        val download: TextView = view.findViewById(R.id.conn_download)
        val upload: TextView = view.findViewById(R.id.conn_upload)
        val chains: TextView = view.findViewById(R.id.conn_chains)
        val speed: TextView = view.findViewById(R.id.conn_speed)
        val closeBtn: ImageView = view.findViewById(R.id.conn_close_btn)

        /**
         * Replaces both click listeners on every bind, so the buttons always act on the item
         * currently shown in this row.
         */
        fun bind(item: ConnectionItem) {
            appName.text = item.appName
            network.text = "${item.inboundType} | ${item.network}"
            time.text = formatRelativeTime(item)
            host.text = item.host
            rule.text = item.rule
            chains.text = item.chainsDisplay

            download.text = "▼ ${Formatter.formatFileSize(itemView.context, item.download)}"
            upload.text = "▲ ${Formatter.formatFileSize(itemView.context, item.upload)}"

            // The speed badge appears only for active connections with some traffic; it shows the
            // larger direction, and a tie goes to download, e.g. down 0 and up 0 hides it, down 5
            // and up 5 shows green download.
            if (item.active && (item.downloadSpeed > 0 || item.uploadSpeed > 0)) {
                speed.text = if (item.downloadSpeed >= item.uploadSpeed) {
                    "▼ ${Formatter.formatFileSize(itemView.context, item.downloadSpeed)}/s"
                } else {
                    "▲ ${Formatter.formatFileSize(itemView.context, item.uploadSpeed)}/s"
                }
                speed.setTextColor(if (item.downloadSpeed >= item.uploadSpeed) COLOR_GREEN else COLOR_BLUE)
                speed.visibility = View.VISIBLE
            } else {
                speed.visibility = View.GONE
            }

            if (item.icon != null) {
                appIcon.setImageDrawable(item.icon)
            } else {
                appIcon.setImageResource(R.drawable.ic_navigation_apps)
            }

            // Closed connections cannot be closed again, so their close button is hidden.
            closeBtn.visibility = if (item.active) View.VISIBLE else View.GONE
            closeBtn.setOnClickListener {
                closeSingleConnection(item.id)
            }

            itemView.setOnClickListener {
                showConnectionDetailDialog(item)
            }
        }
    }

    /**
     * The detail sheet that is open, the id of its connection and the render callback for it;
     * `fetchConnections` uses the last two to push fresh data into the sheet.
     */
    private var openDetailDialog: BottomSheetDialog? = null
    internal var openDetailId: String? = null
    internal var openDetailUpdater: ((ConnectionItem) -> Unit)? = null

    private var tvTotalTraffic: TextView? = null
    private var btnTabActive: Chip? = null
    private var btnTabClosed: Chip? = null
    private var btnPauseResume: ImageView? = null
    private var btnCloseAll: com.google.android.material.button.MaterialButton? = null
    private var tvTotalSpeed: TextView? = null
    private var tvSortSelector: TextView? = null
    private var btnSortOrder: ImageView? = null
    private var etSearch: android.widget.EditText? = null
    private var btnRegexToggle: TextView? = null
    private var btnClearSearch: ImageView? = null
    private var chipGroupFilter: com.google.android.material.chip.ChipGroup? = null
    private var recyclerConnections: RecyclerView? = null
    private var tvEmpty: TextView? = null
    private var tvPausedBadge: TextView? = null

    /**
     * Created with the fragment and reused across view recreations; `onViewCreated` attaches it to
     * the new RecyclerView.
     */
    private val adapter = ConnectionsAdapter()
    /**
     * Bypasses any system proxy so requests reach the loopback endpoint directly, and the short
     * timeouts keep one poll from hanging long on a dead endpoint.
     */
    internal val httpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    /**
     * Maps a package name to its label and icon; it is filled from the IO thread during parsing,
     * hence the concurrent map, and it also stores failed lookups so they are not retried.
     */
    private val appInfoCache = ConcurrentHashMap<String, Pair<String, Drawable?>>()
    /**
     * At most one polling coroutine at a time; `startPolling` cancels any earlier job before it
     * launches a new one.
     */
    private var pollJob: Job? = null
    /**
     * Set only by the pause button; while true the loop stops and `onResume` does not restart it.
     */
    private var isPaused = false

    private var showClosed = false
    private var sortField = SortField.TIME
    private var sortDescending = true
    private var filterKeyword = ""
    private var isRegexEnabled = false
    private var selectedFilterKey = FILTER_ALL
    /**
     * The (key, label) pairs of the chips now shown, kept so `rebuildFilterChipsIfNeeded` can skip
     * inflating the chips again when nothing changed.
     */
    private var currentFilterChipKeys: List<Pair<String, String>> = emptyList()

    internal var activeConnections: List<ConnectionItem> = emptyList()
    internal var closedConnections: List<ConnectionItem> = emptyList()
    /**
     * The list last given to the adapter; `handleBulkAction` uses it to offer closing only the
     * connections shown.
     */
    private var currentFiltered: List<ConnectionItem> = emptyList()
    /**
     * Maps connection id to (upload, download, timestamp in ms) from the previous poll; it is
     * replaced as a whole after each fetch and reset when the service stops.
     */
    @Volatile
    internal var prevTrafficSnapshot: Map<String, Triple<Long, Long, Long>> = emptyMap()
    /**
     * Totals as reported by the core, or summed over active connections when the core reports zero
     * for both.
     */
    internal var totalUpload: Long = 0L
    internal var totalDownload: Long = 0L
    internal var totalUploadSpeed: Long = 0L
    internal var totalDownloadSpeed: Long = 0L

    /**
     * Binds views, installs the listeners, builds the base filter chips and applies an initial
     * search; polling itself starts in `onResume`.
     */
    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isToolbarInitialized) toolbar.setTitle(R.string.connections_title)
        tvTotalTraffic = view.findViewById(R.id.tv_total_traffic)
        btnTabActive = view.findViewById(R.id.btn_tab_active)
        btnTabClosed = view.findViewById(R.id.btn_tab_closed)
        btnPauseResume = view.findViewById(R.id.btn_pause_resume)
        btnCloseAll = view.findViewById(R.id.btn_close_all)
        tvPausedBadge = view.findViewById(R.id.tv_paused_badge)
        tvTotalSpeed = view.findViewById(R.id.tv_total_speed)
        tvSortSelector = view.findViewById(R.id.tv_sort_selector)
        btnSortOrder = view.findViewById(R.id.btn_sort_order)
        etSearch = view.findViewById(R.id.et_search)
        btnRegexToggle = view.findViewById(R.id.btn_regex_toggle)
        btnClearSearch = view.findViewById(R.id.btn_clear_search)
        chipGroupFilter = view.findViewById(R.id.chip_group_filter)

        recyclerConnections = view.findViewById(R.id.recycler_connections)
        tvEmpty = view.findViewById(R.id.tv_empty)

        recyclerConnections?.layoutManager = LinearLayoutManager(requireContext())
        recyclerConnections?.adapter = adapter
        // Without an item animator, the list resubmitted on each poll updates rows in place with
        // no change animations.
        recyclerConnections?.itemAnimator = null
        recyclerConnections?.let { list ->
            ViewCompat.setOnApplyWindowInsetsListener(list, io.nekohasekai.sagernet.widget.ListListener)
        }

        // Tabs show a count of 0 until the first fetch fills in the real counts through
        // `updateTabActionUi`.
        btnTabActive?.text = getString(R.string.connections_tab_active, 0)
        btnTabClosed?.text = getString(R.string.connections_tab_closed, 0)
        tvSortSelector?.setText(sortField.labelRes)
        updateSortOrderIcon()

        updatePauseUi()
        updateRegexButtonUi()

        // Each button's click goes to its handler in the companion (handleViewClick0..7), in this
        // order.
        listOf(
            btnTabActive, btnTabClosed, btnPauseResume, btnCloseAll,
            tvSortSelector, btnSortOrder, btnRegexToggle, btnClearSearch,
        ).forEachIndexed { kind, button -> button?.setOnClickListener(ConnectionsFragmentClickListener(this, kind)) }

        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The keyword is trimmed, so text made only of spaces counts as no search.
                filterKeyword = s?.toString()?.trim().orEmpty()
                btnClearSearch?.visibility = if (filterKeyword.isNotEmpty()) View.VISIBLE else View.GONE
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Before the first fetch the lists are empty, so only the five fixed filter chips are
        // built here.
        rebuildFilterChipsIfNeeded()
        updateTabActionUi()

        // Setting the text runs the search watcher, so the list is filtered by this string from
        // the start.
        arguments?.getString(ARG_INITIAL_SEARCH)?.takeIf { it.isNotBlank() }?.let { initialSearch ->
            etSearch?.setText(initialSearch)
            // Removed after use, so a later view recreation does not put the same search back.
            arguments?.remove(ARG_INITIAL_SEARCH)
        }
    }

    /**
     * Keeps the pause icon, its accessibility label and the paused badge in step with `isPaused`.
     */
    private fun updatePauseUi() {
        btnPauseResume?.setImageResource(
            if (isPaused) R.drawable.ic_baseline_play_arrow_24 else R.drawable.ic_baseline_pause_24
        )
        btnPauseResume?.contentDescription = getString(
            if (isPaused) R.string.connections_resume else R.string.connections_pause
        )
        tvPausedBadge?.visibility = if (isPaused) View.VISIBLE else View.GONE
    }

    /**
     * A dim secondary color means plain substring search; full primary color means the keyword is
     * read as a regex.
     */
    private fun updateRegexButtonUi() {
        btnRegexToggle?.setTextColor(if (isRegexEnabled) resolvePrimaryAttrColor() else resolveSecondaryTextColor())
        btnRegexToggle?.alpha = if (isRegexEnabled) 1f else 0.7f
    }

    private fun updateSortOrderIcon() {
        btnSortOrder?.setImageResource(
            if (sortDescending) R.drawable.ic_baseline_keyboard_arrow_down_24
            else R.drawable.ic_baseline_keyboard_arrow_up_24
        )
    }

    /**
     * Counts come from the full active and closed lists, not the filtered list; the bulk button's
     * label and enabled state follow whichever tab is selected.
     */
    internal fun updateTabActionUi() {
        btnTabActive?.text = getString(R.string.connections_tab_active, activeConnections.size)
        btnTabClosed?.text = getString(R.string.connections_tab_closed, closedConnections.size)
        if (showClosed) {
            btnTabClosed?.isChecked = true
            btnCloseAll?.setText(R.string.connections_clear_history)
            btnCloseAll?.isEnabled = closedConnections.isNotEmpty()
        } else {
            btnTabActive?.isChecked = true
            btnCloseAll?.setText(R.string.connections_close_all)
            btnCloseAll?.isEnabled = activeConnections.isNotEmpty()
        }
        // Dims the bulk button to 45% opacity when the current tab has nothing to act on.
        btnCloseAll?.alpha = if (btnCloseAll?.isEnabled == true) 1f else 0.45f
    }

    /**
     * Does nothing once the fragment is detached, since formatting sizes needs a context.
     */
    internal fun updateTotalStatsUi() {
        val ctx = context ?: return
        val dl = Formatter.formatFileSize(ctx, totalDownload)
        val ul = Formatter.formatFileSize(ctx, totalUpload)
        tvTotalTraffic?.text = "累计 ▼ $dl  ▲ $ul"

        val dlS = Formatter.formatFileSize(ctx, totalDownloadSpeed) + "/s"
        val ulS = Formatter.formatFileSize(ctx, totalUploadSpeed) + "/s"
        // Each span starts at the builder's length before its append, so exactly the download text
        // is green and the upload text is blue.
        val speedText = android.text.SpannableStringBuilder().apply {
            val startG = length
            append("▼ $dlS")
            setSpan(android.text.style.ForegroundColorSpan(COLOR_GREEN), startG, length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            append("  ")
            val startB = length
            append("▲ $ulS")
            setSpan(android.text.style.ForegroundColorSpan(COLOR_BLUE), startB, length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvTotalSpeed?.text = speedText
    }

    /**
     * Rebuilds the visible list from scratch in fixed order: tab, chip filter, search, sort. The
     * result is stored in `currentFiltered` and then given to the adapter.
     */
    internal fun applyFilter() {
        var result = if (showClosed) closedConnections else activeConnections

        // Unknown keys that lack the outbound prefix fall through with no filtering, the same as
        // ALL.
        when (selectedFilterKey) {
            FILTER_ALL -> {}
            FILTER_PROXY -> result = result.filter { !isDirectItem(it) }
            FILTER_DIRECT -> result = result.filter { isDirectItem(it) }
            FILTER_TCP -> result = result.filter { it.network.equals("TCP", ignoreCase = true) }
            FILTER_UDP -> result = result.filter { it.network.equals("UDP", ignoreCase = true) }
            else -> {
                if (selectedFilterKey.startsWith(FILTER_OUTBOUND_PREFIX)) {
                    val outbound = selectedFilterKey.removePrefix(FILTER_OUTBOUND_PREFIX)
                    // An outbound chip matches when the name is any hop of the chain or the final
                    // outbound, so a connection routed through a group also matches that group's
                    // chip.
                    result = result.filter { it.chainsList.contains(outbound) || it.outbound == outbound }
                }
            }
        }

        // An invalid pattern gives null here, so the search below falls back to case-insensitive
        // substring matching instead of failing.
        val regex = if (isRegexEnabled && filterKeyword.isNotEmpty()) runCatching { Regex(filterKeyword) }.getOrNull() else null
        if (filterKeyword.isNotEmpty()) {
            result = if (regex != null) {
                result.filter { item ->
                    regex.containsMatchIn(item.host) ||
                        regex.containsMatchIn(item.destinationIp) ||
                        regex.containsMatchIn(item.appName) ||
                        regex.containsMatchIn(item.packageName) ||
                        regex.containsMatchIn(item.rule) ||
                        regex.containsMatchIn(item.chainsDisplay)
                }
            } else {
                result.filter { item ->
                    item.host.contains(filterKeyword, true) ||
                        item.destinationIp.contains(filterKeyword, true) ||
                        item.appName.contains(filterKeyword, true) ||
                        item.packageName.contains(filterKeyword, true) ||
                        item.rule.contains(filterKeyword, true) ||
                        item.chainsDisplay.contains(filterKeyword, true)
                }
            }
        }

        // Each field has tie-breakers, e.g. equal download speeds are ordered by total download
        // and then by start time, so the order stays stable between polls.
        val comparator = when (sortField) {
            // Closed connections with a close time sort by it; active ones, and closed ones
            // without a close time, sort by start time; the id breaks ties.
            SortField.TIME -> compareBy<ConnectionItem>({ if (it.active || it.closedMs <= 0L) it.startMs else it.closedMs }, { it.id })
            SortField.DOWNLOAD_SPEED -> compareBy<ConnectionItem>({ it.downloadSpeed }, { it.download }, { it.startMs })
            SortField.UPLOAD_SPEED -> compareBy<ConnectionItem>({ it.uploadSpeed }, { it.upload }, { it.startMs })
            SortField.DOWNLOAD -> compareBy<ConnectionItem>({ it.download }, { it.startMs })
            SortField.UPLOAD -> compareBy<ConnectionItem>({ it.upload }, { it.startMs })
            SortField.HOST -> compareBy<ConnectionItem>({ it.host.lowercase() }, { it.startMs })
        }
        // `reversed()` flips the whole comparator, tie-breakers included.
        val sorted = if (sortDescending) result.sortedWith(comparator.reversed()) else result.sortedWith(comparator)

        currentFiltered = sorted
        // The empty-state text tells a stopped service apart from an empty tab, but it is only
        // visible when the sorted list is empty.
        if (!DataStore.serviceState.started) {
            tvEmpty?.setText("VPN 未连接，连接后即可实时查看分流连接")
        } else {
            tvEmpty?.setText(if (showClosed) R.string.connections_history_empty else R.string.connections_empty)
        }
        tvEmpty?.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
        adapter.submitList(sorted)
    }

    /**
     * Counts a connection as direct when its first hop or final outbound matches one of these four
     * names, case-insensitively, or its outbound type is direct; the same names are kept out of
     * the outbound chips.
     */
    private fun isDirectItem(item: ConnectionItem): Boolean {
        val firstHop = item.chainsList.firstOrNull()?.lowercase().orEmpty()
        val outbound = item.outbound.lowercase()
        return listOf("direct", "bypass", "block", "reject").any { it == firstHop || it == outbound } ||
            item.outboundType.equals("direct", ignoreCase = true)
    }

    /**
     * Returns (label, package, icon). Without a package it tries the first package registered for
     * a non-negative uid; with none found it returns a uid-based or system label, an empty package
     * and no icon.
     */
    private fun resolveAppDisplay(pm: PackageManager, packageName: String, uid: Int): Triple<String, String, Drawable?> {
        var resolvedPkg = packageName.trim()
        if (resolvedPkg.isEmpty() && uid >= 0) {
            try {
                val pkgs = pm.getPackagesForUid(uid)
                if (!pkgs.isNullOrEmpty()) {
                    resolvedPkg = pkgs[0]
                }
            } catch (_: Throwable) {}
        }
        // Uses a uid label when a uid is known, or the fixed system label when the uid is
        // negative.
        if (resolvedPkg.isEmpty()) {
            val label = if (uid >= 0) "UID $uid" else "系统 / 本机内核"
            return Triple(label, "", null)
        }

        // Cache hits skip the package manager, which this method calls for every connection on
        // every poll.
        val cached = appInfoCache[resolvedPkg]
        if (cached != null) return Triple(cached.first, resolvedPkg, cached.second)

        // When the package is not installed, the label falls back to the package name itself.
        val label = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(resolvedPkg, 0)).toString()
        }.getOrDefault(resolvedPkg)
        val icon = runCatching { pm.getApplicationIcon(resolvedPkg) }.getOrNull()
        // Stored even when the lookup failed, so the fallback label and the null icon stay until
        // the fragment is recreated.
        appInfoCache[resolvedPkg] = Pair(label, icon)
        return Triple(label, resolvedPkg, icon)
    }

    /**
     * Opens a bottom sheet with overview, proxy chain and raw JSON tabs. The sheet registers a
     * render callback so each poll can redraw it with the latest state of its connection.
     */
    private fun showConnectionDetailDialog(item: ConnectionItem) {
        val ctx = context ?: return
        // Only one detail sheet exists at a time; an earlier one is dismissed before the new one
        // is built.
        runCatching { openDetailDialog?.dismiss() }
        val dialog = BottomSheetDialog(ctx)
        openDetailDialog = dialog
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_connection_detail, null)
        dialog.setContentView(view)
        dialog.setOnShowListener(ConnectionsFragmentShowListener(dialog, ctx, 0))

        val btnClose = view.findViewById<ImageView>(R.id.btn_detail_close)
        val tabs = view.findViewById<TabLayout>(R.id.detail_tabs)
        val panelOverview = view.findViewById<View>(R.id.layout_tab_overview)
        val panelProxy = view.findViewById<View>(R.id.layout_tab_proxy)
        val panelRaw = view.findViewById<View>(R.id.layout_tab_raw)

        val tvId = view.findViewById<TextView>(R.id.detail_id)
        val tvStatus = view.findViewById<TextView>(R.id.detail_status)
        val tvType = view.findViewById<TextView>(R.id.detail_type)
        val tvTime = view.findViewById<TextView>(R.id.detail_time)
        val tvRule = view.findViewById<TextView>(R.id.detail_rule)

        val ivAppIcon = view.findViewById<ImageView>(R.id.detail_app_icon)
        val tvProcess = view.findViewById<TextView>(R.id.detail_process)
        val tvSourceIp = view.findViewById<TextView>(R.id.detail_source_ip)
        val tvSourcePort = view.findViewById<TextView>(R.id.detail_source_port)

        val tvHost = view.findViewById<TextView>(R.id.detail_host)
        val tvDestIp = view.findViewById<TextView>(R.id.detail_dest_ip)
        val tvIpVersion = view.findViewById<TextView>(R.id.detail_ip_version)

        val tvGeoAsn = view.findViewById<TextView>(R.id.detail_geo_ip_asn)
        val tvGeoLocation = view.findViewById<TextView>(R.id.detail_geo_location)
        val tvGeoOrg = view.findViewById<TextView>(R.id.detail_geo_org)

        val tvDownloadTotal = view.findViewById<TextView>(R.id.detail_download)
        val tvUploadTotal = view.findViewById<TextView>(R.id.detail_upload)
        val tvDownloadSpeed = view.findViewById<TextView>(R.id.detail_download_speed)
        val tvUploadSpeed = view.findViewById<TextView>(R.id.detail_upload_speed)

        val tvChainsSummary = view.findViewById<TextView>(R.id.detail_chains)
        val tvOutbound = view.findViewById<TextView>(R.id.detail_outbound)
        val chipGroupProxies = view.findViewById<com.google.android.material.chip.ChipGroup>(R.id.detail_proxy_chips)
        val chainContainer = view.findViewById<LinearLayout>(R.id.detail_proxy_hops_container)
        val trafficSummary = view.findViewById<TextView>(R.id.detail_proxy_traffic_summary)

        val btnCopyJson = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_copy_raw_json)
        val rawJson = view.findViewById<TextView>(R.id.detail_raw_json)

        val btnCreateRule = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_detail_create_rule)
        val btnCopy = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_detail_copy)
        val btnCloseConn = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_detail_close_conn)

        // Updated on each render, so the copy, close and create-rule buttons act on the latest
        // polled state rather than the item first tapped.
        val currentItem = Ref.ObjectRef<ConnectionItem>().apply { element = item }
        // Remembers which destination IP the lookup text was last set for, so repeated renders for
        // the same IP do not reset it.
        val geoLoadedIp = Ref.ObjectRef<String>().apply { element = "" }
        // Redraws every field through bindConnectionDetails.
        val render = ConnectionsFragmentDetailUpdater(
            currentItem, this, tvId, tvStatus, tvType, tvTime, tvRule, ivAppIcon,
            tvProcess, tvSourceIp, tvSourcePort, tvHost, tvDestIp, tvIpVersion,
            tvDownloadTotal, tvUploadTotal, tvDownloadSpeed, tvUploadSpeed, tvChainsSummary, tvOutbound,
            chipGroupProxies, chainContainer, trafficSummary, rawJson, btnCloseConn,
            tvGeoAsn, tvGeoLocation, tvGeoOrg, geoLoadedIp, dialog,
        )

        tabs.addTab(tabs.newTab().setText(R.string.connections_detail_overview))
        tabs.addTab(tabs.newTab().setText(R.string.connections_detail_proxy))
        tabs.addTab(tabs.newTab().setText(R.string.connections_detail_raw))
        // Panel visibility changes only on selection events after this listener is attached, so
        // the panels start as the layout defines them.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                panelOverview.visibility = if (tab.position == 0) View.VISIBLE else View.GONE
                panelProxy.visibility = if (tab.position == 1) View.VISIBLE else View.GONE
                panelRaw.visibility = if (tab.position == 2) View.VISIBLE else View.GONE
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The first render runs before the updater is registered, so polling starts from an
        // already-filled sheet.
        render(item)
        openDetailId = item.id
        openDetailUpdater = render

        // Dismissing clears the shared fields so later polls stop pushing updates into this sheet;
        // `openDetailDialog` is cleared only while it still points at this dialog.
        dialog.setOnDismissListener {
            if (openDetailDialog == dialog) openDetailDialog = null
            openDetailId = null
            openDetailUpdater = null
        }

        btnClose.setOnClickListener { dialog.dismiss() }

        tvId.setOnClickListener(ConnectionsFragmentRefClickListener(currentItem, ctx, 0))
        btnCopyJson.setOnClickListener(ConnectionsFragmentRefClickListener(currentItem, ctx, 1))

        // Asks for the close and dismisses the sheet right away; the list refreshes once the close
        // request finishes.
        btnCloseConn.setOnClickListener {
            closeSingleConnection(currentItem.element.id)
            dialog.dismiss()
        }

        btnCopy.setOnClickListener(ConnectionsFragmentRefClickListener(currentItem, ctx, 2))

        // Offers to open route settings pre-filled with the host (only when it is not an IP
        // literal), the destination IP or the package, each under its own extra key.
        btnCreateRule.setOnClickListener {
            val targetItem = currentItem.element
            val options = mutableListOf<Pair<String, android.content.Intent>>()

            // The placeholder host set by the parsers for a missing host is skipped, as are IP
            // literals, which are offered by the IP option instead.
            if (targetItem.rawHost.isNotBlank() && targetItem.rawHost != "未知目标" && !isIpAddress(targetItem.rawHost)) {
                val label = "按域名创建：${targetItem.rawHost}"
                val intent = android.content.Intent(ctx, RouteSettingsActivity::class.java).apply {
                    putExtra("domain", targetItem.rawHost)
                }
                options.add(label to intent)
            }

            if (targetItem.destinationIp.isNotBlank() && isIpAddress(targetItem.destinationIp)) {
                val label = "按目标 IP 创建：${targetItem.destinationIp}"
                val intent = android.content.Intent(ctx, RouteSettingsActivity::class.java).apply {
                    putExtra("ip", targetItem.destinationIp)
                }
                options.add(label to intent)
            }

            if (targetItem.packageName.isNotBlank()) {
                val label = "按应用创建：${targetItem.appName}"
                val intent = android.content.Intent(ctx, RouteSettingsActivity::class.java).apply {
                    putExtra("pkg", targetItem.packageName)
                }
                options.add(label to intent)
            }

            // With no usable field, a toast is shown instead of an empty chooser.
            if (options.isEmpty()) {
                Toast.makeText(ctx, "该连接无可预填的规则条件", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.connections_create_rule)
                .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                    dialog.dismiss()
                    startActivity(options[which].second)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        dialog.show()
    }

    /**
     * Adds a card to the hop container with a bold primary-colored title when highlighted and a
     * smaller secondary-colored subtitle; padding and margin come from the caller in pixels.
     */
    private fun addHopCard(
        ctx: Context,
        layout: LinearLayout,
        bottomMargin: Int,
        paddingHorizontal: Int,
        paddingVertical: Int,
        title: String,
        subtitle: String,
        isHighlighted: Boolean,
    ) {
        val card = com.google.android.material.card.MaterialCardView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                this.bottomMargin = bottomMargin
            }
            radius = resources.getDimension(R.dimen.card_corner_radius)
            cardElevation = 0f
            strokeWidth = dp2px(1)
            strokeColor = ctx.getColor(R.color.card_stroke)
        }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        }
        val tvTitle = TextView(ctx).apply {
            text = title
            textSize = 13.5f
            if (isHighlighted) {
                setTextColor(resolvePrimaryAttrColor())
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
        }
        val tvSub = TextView(ctx).apply {
            text = subtitle
            textSize = 11.5f
            setTextColor(resolveSecondaryTextColor())
        }
        content.addView(tvTitle)
        content.addView(tvSub)
        card.addView(content)
        layout.addView(card)
    }

    /**
     * Falls back to the fixed blue when the fragment has no context or the theme does not resolve
     * the attribute.
     */
    private fun resolvePrimaryAttrColor(): Int {
        val ctx = context ?: return COLOR_BLUE
        val tv = TypedValue()
        return if (ctx.theme.resolveAttribute(R.attr.colorPrimary, tv, true)) tv.data else COLOR_BLUE
    }

    /**
     * Falls back to gray when detached or when the theme does not resolve the attribute.
     */
    private fun resolveSecondaryTextColor(): Int {
        val ctx = context ?: return Color.GRAY
        val tv = TypedValue()
        return if (ctx.theme.resolveAttribute(android.R.attr.textColorSecondary, tv, true)) (if (tv.resourceId != 0) ctx.getColor(tv.resourceId) else tv.data) else Color.GRAY
    }

    // Splits "path (uid)" into its path and uid; a bare number is taken as uid alone
    private fun stripProcessSuffix(processPath: String): Pair<String, Int> {
        // Examples: `/bin/app (1000)` gives (`/bin/app`, 1000); `1000` gives ("", 1000); `1000
        // (1000)` gives ("", 1000) because a numeric path is dropped; a non-numeric suffix leaves
        // the uid at -1.
        var cleanPath = processPath.trim()
        if (cleanPath.isEmpty()) return Pair("", -1)
        var uid = -1
        // Requires some text before the space and parenthesis, so a string that starts with ` (`
        // is kept whole as the path.
        val suffixIndex = cleanPath.lastIndexOf(" (")
        if (suffixIndex > 0 && cleanPath.endsWith(")")) {
            val actualPath = cleanPath.substring(0, suffixIndex).trim()
            uid = cleanPath.substring(suffixIndex + 2, cleanPath.length - 1).trim().toIntOrNull() ?: -1
            cleanPath = if (actualPath.all { it.isDigit() }) "" else actualPath
        } else {
            cleanPath.toIntOrNull()?.let {
                uid = it
                cleanPath = ""
            }
        }
        return Pair(cleanPath, uid)
    }

    /**
     * Builds the chain from the JSON array, forwards or reversed, skipping blank names; an empty
     * or missing array gives a single hop of the fallback, or `direct` when the fallback is blank.
     */
    private fun parseChainsList(array: JSONArray?, reversed: Boolean, fallback: String): List<String> {
        val chains = ArrayList<String>()
        if (array != null && array.length() > 0) {
            // When reversed, the last array entry becomes the first hop, so after reversal
            // `lastOrNull()` is the array's first entry.
            if (reversed) {
                for (i in array.length() - 1 downTo 0) {
                    val name = array.optString(i).trim()
                    if (name.isNotEmpty()) chains.add(name)
                }
            } else {
                for (i in 0 until array.length()) {
                    val name = array.optString(i).trim()
                    if (name.isNotEmpty()) chains.add(name)
                }
            }
        }
        if (chains.isEmpty()) {
            chains.add(fallback.takeIf { it.isNotBlank() } ?: "direct")
        }
        return chains
    }

    /**
     * Missing or unparsable timestamps give 0, which `formatRelativeTime` shows as just now for
     * active items and the sort treats as the oldest start.
     */
    private fun parseIsoTimeMs(value: String): Long {
        if (value.isBlank()) return 0L
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    }

    /**
     * Parses connections in the HTTP API format, all of them active; each item's counters are
     * written into `nextTraffic` so the next poll can derive speeds.
     */
    private fun parseClashItems(
        array: JSONArray,
        nowMs: Long,
        pm: PackageManager,
        prevTraffic: Map<String, Triple<Long, Long, Long>>,
        nextTraffic: MutableMap<String, Triple<Long, Long, Long>>,
    ): List<ConnectionItem> {
        val items = mutableListOf<ConnectionItem>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            val meta = obj.optJSONObject("metadata")

            // Network is upper-cased with TCP as the default; the inbound type defaults to tun.
            val network = meta?.optString("network")?.uppercase()?.takeIf { it.isNotBlank() } ?: "TCP"
            val rawInbound = meta?.optString("type")?.trim()?.takeIf { it.isNotBlank() } ?: "tun"
            // Uses the host name, then the destination IP, then a placeholder, so `rawHost` is
            // never blank.
            val rawHost = meta?.optString("host")?.takeIf { it.isNotBlank() }
                ?: meta?.optString("destinationIP")?.takeIf { it.isNotBlank() }
                ?: "未知目标"
            val port = meta?.optString("destinationPort")?.toIntOrNull() ?: 0
            // Colon-containing hosts are wrapped in brackets before the port is appended, e.g.
            // `2001:db8::1` with port 443 gives `[2001:db8::1]:443`; a zero or unparsable port
            // leaves the host bare.
            val host = if (port > 0) {
                if (rawHost.contains(":") && !rawHost.startsWith("[")) "[$rawHost]:$port" else "$rawHost:$port"
            } else {
                rawHost
            }

            val sourceIp = meta?.optString("sourceIP")?.trim().orEmpty()
            val sourcePort = meta?.optString("sourcePort")?.toIntOrNull() ?: 0
            val destIp = meta?.optString("destinationIP")?.trim().orEmpty()
            // The IP version is inferred from the destination IP alone: a colon means IPv6, any
            // other non-blank value IPv4.
            val ipVersion = when {
                destIp.contains(":") -> "IPv6"
                destIp.isNotBlank() -> "IPv4"
                else -> ""
            }

            // Prefers processPath over process; the cleaned path is then passed to
            // `resolveAppDisplay` in the package position.
            val rawProcessPath = meta?.optString("processPath")?.takeIf { it.isNotBlank() }
                ?: meta?.optString("process").orEmpty()
            val (cleanPath, uid) = stripProcessSuffix(rawProcessPath)
            val (label, packageName, icon) = resolveAppDisplay(pm, cleanPath, uid)

            val rulePayload = obj.optString("rulePayload").trim()
            var rawRule = obj.optString("rule").trim()
            // A payload is appended in parentheses to the rule, e.g. rule `DomainSuffix` with
            // payload `example.com` gives `DomainSuffix(example.com)`; with no payload a blank
            // rule becomes `final`.
            rawRule = if (rulePayload.isNotBlank()) "$rawRule($rulePayload)" else rawRule.ifBlank { "final" }

            val upload = obj.optLong("upload", 0L)
            val download = obj.optLong("download", 0L)

            var uploadSpeed = 0L
            var downloadSpeed = 0L
            val prev = prevTraffic[id]
            // Speed is the byte delta per second since the previous poll, e.g. 1000 bytes at
            // t=1000 ms and 4000 bytes at t=2500 ms gives 3000*1000/1500 = 2000 B/s. The elapsed
            // time is at least 250 ms, and a counter that went down counts as 0.
            if (prev != null && nowMs > prev.third) {
                val elapsed = (nowMs - prev.third).coerceAtLeast(250L)
                uploadSpeed = (upload - prev.first).coerceAtLeast(0L) * 1000L / elapsed
                downloadSpeed = (download - prev.second).coerceAtLeast(0L) * 1000L / elapsed
            }
            // Recorded for every item, so a connection seen for the first time shows 0 speed now
            // and a real speed from the next poll on.
            nextTraffic[id] = Triple(upload, download, nowMs)

            // This source lists chains in reverse, so they are flipped to first-hop order, and the
            // final outbound is the last element after flipping.
            val chainsList = parseChainsList(obj.optJSONArray("chains"), true, "direct")
            val startTimeMs = parseIsoTimeMs(obj.optString("start"))

            items += ConnectionItem(
                id = id,
                active = true,
                appName = label,
                packageName = packageName,
                processPath = rawProcessPath,
                uid = uid,
                icon = icon,
                network = network,
                protocol = "",
                inbound = rawInbound.substringAfter("/", rawInbound),
                inboundType = rawInbound,
                sourceIp = sourceIp,
                sourcePort = sourcePort,
                host = host,
                rawHost = rawHost,
                port = port,
                destinationIp = destIp,
                ipVersion = ipVersion,
                rule = rawRule,
                upload = upload,
                download = download,
                uploadSpeed = uploadSpeed,
                downloadSpeed = downloadSpeed,
                chainsList = chainsList,
                chainsDisplay = chainsList.joinToString(" » "),
                outbound = chainsList.lastOrNull().orEmpty(),
                outboundType = "",
                startMs = startTimeMs,
                closedMs = 0L,
                rawJson = runCatching { obj.toString(2) }.getOrElse { obj.toString() },
            )
        }
        return items
    }

    /**
     * Parses the service's own connection format into items, defaulting `active` from the list the
     * array came from. It fills the traffic snapshot only for active items, so closed ones always
     * show 0 speed.
     */
    private fun parseNativeItems(
        array: JSONArray?,
        defaultActive: Boolean,
        nowMs: Long,
        pm: PackageManager,
        prevTraffic: Map<String, Triple<Long, Long, Long>>,
        nextTraffic: MutableMap<String, Triple<Long, Long, Long>>,
    ): List<ConnectionItem> {
        if (array == null || array.length() == 0) return emptyList()
        val items = ArrayList<ConnectionItem>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            // A per-entry `active` flag overrides the default given for the whole array.
            val active = obj.optBoolean("active", defaultActive)
            val network = obj.optString("network").ifBlank { "TCP" }.uppercase()
            val protocol = obj.optString("protocol").trim()
            val rawHost = obj.optString("host").ifBlank { "未知目标" }
            val port = obj.optInt("port", 0)
            val host = if (port > 0) {
                if (rawHost.contains(":") && !rawHost.startsWith("[")) {
                    "[$rawHost]:$port"
                } else {
                    "$rawHost:$port"
                }
            } else {
                rawHost
            }
            val inbound = obj.optString("inbound").trim()
            // Falls back from inboundType to inbound to tun.
            val inboundType = obj.optString("inboundType").trim().ifBlank { inbound.ifBlank { "tun" } }
            val sourceIp = obj.optString("sourceIP").trim()
            val sourcePort = obj.optInt("sourcePort", 0)
            val destIp = obj.optString("destinationIP").trim()
            // An explicit ipVersion wins; otherwise it is inferred from the destination IP as in
            // the HTTP parser.
            val ipVersion = obj.optString("ipVersion").trim().ifBlank {
                when {
                    destIp.contains(":") -> "IPv6"
                    destIp.isNotBlank() -> "IPv4"
                    else -> ""
                }
            }
            val packageNameRaw = obj.optString("packageName", "")
            val uid = obj.optInt("uid", -1)
            val (label, packageName, icon) = resolveAppDisplay(pm, packageNameRaw, uid)

            // With no processPath, one is built from the resolved package and uid, e.g.
            // `com.example (10123)`, the package alone, the uid alone, or empty.
            var processPath = obj.optString("processPath").trim()
            if (processPath.isBlank()) {
                processPath = when {
                    packageName.isNotBlank() && uid >= 0 -> "$packageName ($uid)"
                    packageName.isNotBlank() -> packageName
                    uid >= 0 -> uid.toString()
                    else -> ""
                }
            }

            val rule = obj.optString("rule").trim().ifBlank { "final" }
            val outbound = obj.optString("outbound").trim()
            val outboundType = obj.optString("outboundType").trim()
            val chainsList = parseChainsList(obj.optJSONArray("chains"), false, outbound)
            val upload = obj.optLong("upload", 0L)
            val download = obj.optLong("download", 0L)

            var uploadSpeed = 0L
            var downloadSpeed = 0L
            // Closed connections neither get speeds nor enter the snapshot, so their ids drop out
            // of the next poll's comparison.
            if (active) {
                val prev = prevTraffic[id]
                if (prev != null && nowMs > prev.third) {
                    val elapsed = (nowMs - prev.third).coerceAtLeast(250L)
                    uploadSpeed = (upload - prev.first).coerceAtLeast(0L) * 1000L / elapsed
                    downloadSpeed = (download - prev.second).coerceAtLeast(0L) * 1000L / elapsed
                }
                nextTraffic[id] = Triple(upload, download, nowMs)
            }

            val startMs = obj.optLong("startMs", 0L)
            val closedMs = obj.optLong("closedMs", 0L)
            // An explicit outbound wins; otherwise the chain's last hop is used, which is itself
            // the outbound or `direct` when the chain array was empty.
            val finalOutbound = outbound.ifBlank { chainsList.lastOrNull().orEmpty() }

            items += ConnectionItem(
                id = id,
                active = active,
                appName = label,
                packageName = packageName,
                processPath = processPath,
                uid = uid,
                icon = icon,
                network = network,
                protocol = protocol,
                inbound = inbound,
                inboundType = inboundType,
                sourceIp = sourceIp,
                sourcePort = sourcePort,
                host = host,
                rawHost = rawHost,
                port = port,
                destinationIp = destIp,
                ipVersion = ipVersion,
                rule = rule,
                upload = upload,
                download = download,
                uploadSpeed = uploadSpeed,
                downloadSpeed = downloadSpeed,
                chainsList = chainsList,
                chainsDisplay = chainsList.joinToString(" » "),
                outbound = finalOutbound,
                outboundType = outboundType,
                startMs = startMs,
                closedMs = closedMs,
                rawJson = runCatching { obj.toString(2) }.getOrElse { obj.toString() },
            )
        }
        return items
    }

    /**
     * Rebuilds the chip row only when the set of (key, label) pairs changed. It keeps the selected
     * key when it still exists, falls back to ALL when it does not, and attaches the listener only
     * after the chips are in place.
     */
    internal fun rebuildFilterChipsIfNeeded() {
        val ctx = context ?: return
        // On the history tab, outbounds from both lists feed the chips, so history can be filtered
        // by outbounds no longer active.
        val source = if (showClosed) activeConnections + closedConnections else activeConnections
        // Outbound chips come from each connection's first hop, without the direct-like names,
        // deduplicated and sorted alphabetically.
        val outbounds = source.mapNotNull { it.chainsList.firstOrNull()?.trim()?.takeIf { name ->
            name.isNotEmpty() && !listOf("direct", "bypass", "block", "reject").contains(name.lowercase())
        }}.distinct().sorted()

        val filterPairs = mutableListOf<Pair<String, String>>()
        filterPairs.add(FILTER_ALL to getString(R.string.connections_filter_all))
        filterPairs.add(FILTER_PROXY to getString(R.string.connections_filter_proxy))
        filterPairs.add(FILTER_DIRECT to getString(R.string.connections_filter_direct))
        filterPairs.add(FILTER_TCP to "TCP")
        filterPairs.add(FILTER_UDP to "UDP")
        outbounds.forEach { outbound ->
            filterPairs.add("$FILTER_OUTBOUND_PREFIX$outbound" to outbound)
        }

        // List equality compares pairs in order, so the same outbounds with the same labels skip
        // all view work.
        if (filterPairs == currentFilterChipKeys) return
        currentFilterChipKeys = filterPairs

        // When the selected outbound chip disappears, the filter falls back to ALL; callers run
        // `applyFilter` afterward so the list follows.
        if (filterPairs.none { it.first == selectedFilterKey }) {
            selectedFilterKey = FILTER_ALL
        }

        val inflater = LayoutInflater.from(ctx)
        // The listener is detached first so removing and re-checking chips does not fire it and
        // overwrite `selectedFilterKey`.
        chipGroupFilter?.setOnCheckedStateChangeListener(null)
        chipGroupFilter?.removeAllViews()

        var checkedChipId = -1
        for (pair in filterPairs) {
            val chip = inflater.inflate(R.layout.item_doc_category_chip, chipGroupFilter, false) as com.google.android.material.chip.Chip
            // Each chip gets a fresh view id so the group can check it by id; the filter key rides
            // in the tag.
            chip.id = View.generateViewId()
            chip.tag = pair.first
            chip.text = pair.second
            chip.setTextSize(12f)
            val isChecked = pair.first == selectedFilterKey
            chip.isChecked = isChecked
            if (isChecked) checkedChipId = chip.id
            chipGroupFilter?.addView(chip)
        }

        // The group is told which chip is checked as well, so its single-selection state matches
        // the chip's own flag.
        if (checkedChipId != -1) {
            chipGroupFilter?.check(checkedChipId)
        }

        // A checked chip goes to handleChipCheckedChanged.
        chipGroupFilter?.setOnCheckedStateChangeListener(ConnectionsFragmentMenuChipListener(this))
    }

    /**
     * On the history tab, asks to clear all history. On the active tab, asks to close everything,
     * or offers a choice when a filter hides some active connections.
     */
    private fun handleBulkAction() {
        val ctx = context ?: return
        // The service is captured now, on the main thread, and passed to the background work.
        val serviceApi = currentService()
        if (showClosed) {
            if (closedConnections.isEmpty()) return
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.connections_clear_history)
                .setMessage("确定要清空当前已记录的 ${closedConnections.size} 条历史连接吗？")
                .setPositiveButton(
                    android.R.string.ok,
                    serviceApi?.let { ConnectionsFragmentServiceDialogListener(this, it, 0) }
                        ?: DialogInterface.OnClickListener { _, _ ->
                            viewScope()?.launch(Dispatchers.IO) {
                                clearHistoryInBackground(serviceApi)
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            val activeList = activeConnections
            if (activeList.isEmpty()) return

            // Example: with 10 active connections and 3 shown after filtering, the chooser offers
            // closing the 3 or all 10; with all 10 shown, or none, only the close-all confirmation
            // appears.
            val filteredIds = currentFiltered.filter { it.active }.map { it.id }
            if (filteredIds.isEmpty() || filteredIds.size >= activeList.size) {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle(R.string.connections_close_all)
                    .setMessage("确定要断开当前全部 ${activeList.size} 条活跃连接吗？")
                    .setPositiveButton(
                        android.R.string.ok,
                        serviceApi?.let { ConnectionsFragmentServiceDialogListener(this, it, 1) }
                            ?: DialogInterface.OnClickListener { _, _ -> closeAllActive(serviceApi) }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle(R.string.connections_close_all)
                    .setItems(arrayOf("仅断开当前筛选的 ${filteredIds.size} 条连接", "断开全部 ${activeList.size} 条活跃连接")) { _, which ->
                        if (which == 0) closeConnectionsByIds(filteredIds)
                        else if (which == 1) closeAllActive(serviceApi)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * Closes one connection off the main thread and then fetches again, so the row leaves the list
     * without waiting for the next poll.
     */
    private fun closeSingleConnection(connectionId: String) {
        val serviceApi = currentService()
        viewScope()?.launch(Dispatchers.IO) {
            closeSingleInternal(serviceApi, connectionId)
            fetchConnections()
        }
    }

    private fun closeAllActive(serviceApi: ISagerNetService?) {
        val ids = activeConnections.map { it.id }
        viewScope()?.launch(Dispatchers.IO) {
            if (serviceApi == null) {
                closeConnectionsByIdsInternal(ids, null)
            } else {
                closeAllActiveConnections(serviceApi)
            }
        }
    }

    private fun closeConnectionsByIds(ids: List<String>) {
        val serviceApi = currentService()
        viewScope()?.launch(Dispatchers.IO) {
            closeConnectionsByIdsInternal(ids, serviceApi)
        }
    }

    /**
     * Null once the view is destroyed, so every background launch here is skipped rather than
     * outliving the view.
     */
    private fun viewScope(): LifecycleCoroutineScope? = viewLifecycleOwnerLiveData.value?.lifecycleScope

    /**
     * Runs on the IO dispatcher; failures from the service are swallowed and the list is refreshed
     * either way on a new main-thread coroutine.
     */
    private fun clearHistoryInBackground(serviceApi: ISagerNetService?) {
        try {
            serviceApi?.clearClosedConnections()
        } catch (_: Throwable) {}
        // Fetching is started in a separate coroutine in the view scope, which is skipped if the
        // view is gone by then.
        viewScope()?.launch { fetchConnections() }
    }

    private fun closeAllActiveConnections(serviceApi: ISagerNetService?) {
        try {
            serviceApi?.closeAllActiveConnections()
        } catch (_: Throwable) {}
        viewScope()?.launch { fetchConnections() }
    }

    /**
     * Closes the connections one after another with a separate call per id, then refreshes once at
     * the end.
     */
    private fun closeConnectionsByIdsInternal(ids: List<String>, serviceApi: ISagerNetService?) {
        ids.forEach { id ->
            closeSingleInternal(serviceApi, id)
        }
        viewScope()?.launch { fetchConnections() }
    }

    /**
     * Uses the service when it is bound. Otherwise, when the HTTP API is enabled or access is
     * allowed, it sends a DELETE for the id to the local endpoint. All errors are swallowed.
     */
    internal fun closeSingleInternal(serviceApi: ISagerNetService?, connectionId: String) {
        if (serviceApi != null) {
            try {
                serviceApi.closeActiveConnection(connectionId)
            } catch (_: Throwable) {}
        } else if (DataStore.enableClashAPI || DataStore.allowAccess) {
            runCatching {
                // The response is closed right away because only sending the request matters; its
                // status is not checked.
                val request = buildClashRequest("http://127.0.0.1:9090/connections/$connectionId")
                    .method("DELETE", EMPTY_REQUEST)
                    .build()
                httpClient.newCall(request).execute().close()
            }
        }
    }

    /**
     * Active items show age since start, e.g. 3 s just now, 42 s in seconds, 125 s as 2 minutes
     * and 7300 s as 2 hours. Closed items show their lifetime in seconds when both times are
     * valid.
     */
    private fun formatRelativeTime(item: ConnectionItem): String {
        val now = System.currentTimeMillis()
        return if (item.active) {
            val stamp = item.startMs
            // A missing start time shows just now rather than an age counted from 0.
            if (stamp <= 0L) return "刚刚"
            val seconds = ((now - item.startMs) / 1000L).coerceAtLeast(0L)
            when {
                seconds < 5 -> "刚刚"
                seconds < 60 -> "$seconds 秒前"
                seconds < 60 * 60 -> "${seconds / 60} 分钟前"
                else -> "${seconds / 3600} 小时前"
            }
        } else {
            // Example: started at 10000 ms and closed at 42500 ms gives 32 s; a missing start or
            // close time shows just the closed label.
            val closedTime = if (item.closedMs > item.startMs && item.startMs > 0L) {
                (item.closedMs - item.startMs) / 1000L
            } else {
                0L
            }
            if (closedTime > 0) "已关闭 · ${closedTime}s" else "已关闭"
        }
    }

    /**
     * Only runs when the monitor setting is on, polling is not paused and a view scope exists; the
     * first fetch happens at once, then every 1.5 s.
     */
    private fun startPolling() {
        // Cancels any running loop first, so calling this twice never leaves two loops fetching.
        stopPolling()
        if (DataStore.enableConnectionsMonitor && !isPaused) {
            val scope = viewScope() ?: return
            pollJob = scope.launch {
                // The loop checks the monitor setting and the pause flag again each pass, so
                // turning either off ends it after the current fetch.
                while (isActive && DataStore.enableConnectionsMonitor && !isPaused) {
                    fetchConnections()
                    delay(1500L)
                }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Polling runs only while the fragment is resumed, unless the user paused it.
     */
    override fun onResume() {
        super.onResume()
        if (!isPaused) startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    /**
     * Dismisses the sheet and clears its callback before the views go away, so a fetch still
     * running cannot render into the old sheet.
     */
    override fun onDestroyView() {
        runCatching { openDetailDialog?.dismiss() }
        openDetailDialog = null
        openDetailId = null
        openDetailUpdater = null
        stopPolling()
        super.onDestroyView()
    }

    /**
     * Builds one snapshot on IO from the service JSON, or the HTTP endpoint as a fallback, and
     * applies it on the main thread in fixed order. A stopped service clears all lists, totals and
     * the traffic snapshot instead.
     */
    internal suspend fun fetchConnections() {
        // When the service is stopped, everything is cleared so stale connections and speeds are
        // not shown, and no request is made.
        if (!DataStore.serviceState.started) {
            withContext(Dispatchers.Main) {
                if (isAdded && view != null) {
                    activeConnections = emptyList()
                    closedConnections = emptyList()
                    prevTrafficSnapshot = emptyMap()
                    totalUpload = 0
                    totalDownload = 0
                    totalUploadSpeed = 0
                    totalDownloadSpeed = 0
                    updateTabActionUi()
                    updateTotalStatsUi()
                    applyFilter()
                }
            }
            return
        }
        val ctx = context ?: return
        val pm = ctx.packageManager ?: return
        val serviceApi = currentService()
        val nowMs = System.currentTimeMillis()
        // Captured once before the IO work, so speeds are measured against the snapshot that was
        // current when this poll began.
        val prevTraffic = prevTrafficSnapshot

        // A fresh map is filled during parsing and becomes the next snapshot, so only ids seen in
        // this poll are carried forward.
        val snapshot = withContext(Dispatchers.IO) {
            fun buildSnapshot(nextPrev: MutableMap<String, Triple<Long, Long, Long>>): FetchSnapshot {
                var upload = 0L
                var download = 0L
                var active = emptyList<ConnectionItem>()
                var closed = emptyList<ConnectionItem>()
                try {
                    // Any error while reading the service gives an empty string, which leads to
                    // the HTTP fallback; parse or network errors are logged and leave empty lists.
                    val rawJson = runCatching { serviceApi?.activeConnectionsJson }.getOrNull().orEmpty()
                    if (rawJson.isNotBlank()) {
                        val root = JSONObject(rawJson)
                        upload = root.optLong("uploadTotal", 0L)
                        download = root.optLong("downloadTotal", 0L)
                        active = parseNativeItems(root.optJSONArray("connections"), true, nowMs, pm, prevTraffic, nextPrev)
                        closed = parseNativeItems(root.optJSONArray("closedConnections"), false, nowMs, pm, prevTraffic, nextPrev)
                    } else if (DataStore.enableClashAPI || DataStore.allowAccess) {
                        val request = buildClashRequest("http://127.0.0.1:9090/connections").build()
                        httpClient.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) return@use
                            val body = response.body?.string() ?: return@use
                            val root = JSONObject(body)
                            upload = root.optLong("uploadTotal", 0L)
                            download = root.optLong("downloadTotal", 0L)
                            val arr = root.optJSONArray("connections")
                            if (arr != null) active = parseClashItems(arr, nowMs, pm, prevTraffic, nextPrev)
                        }
                    }
                } catch (e: Exception) {
                    Logs.w(e)
                }
                val uploadSpeed = active.sumOf { it.uploadSpeed }
                val downloadSpeed = active.sumOf { it.downloadSpeed }
                // When the source gave zero for both totals, they are summed from the active
                // items, e.g. two connections with 300 and 700 bytes uploaded give 1000.
                if (upload == 0L && download == 0L) {
                    upload = active.sumOf { it.upload }
                    download = active.sumOf { it.download }
                }
                return FetchSnapshot(active, closed, upload, download, uploadSpeed, downloadSpeed, nextPrev)
            }

            buildSnapshot(HashMap())
        }

        // Results are applied only while the view still exists, since the fragment may have lost
        // its view during the IO work.
        withContext(Dispatchers.Main) {
            if (!isAdded || view == null) return@withContext
            prevTrafficSnapshot = snapshot.trafficSnapshot
            activeConnections = snapshot.activeList
            closedConnections = snapshot.closedList
            totalUpload = snapshot.totalUpload
            totalDownload = snapshot.totalDownload
            totalUploadSpeed = snapshot.totalUploadSpeed
            totalDownloadSpeed = snapshot.totalDownloadSpeed

            // Chips are rebuilt before filtering because a rebuild may reset `selectedFilterKey`
            // to ALL.
            updateTabActionUi()
            updateTotalStatsUi()
            rebuildFilterChipsIfNeeded()
            applyFilter()

            // Refresh the open detail dialog with the latest state of its connection
            val detailId = openDetailId
            if (detailId != null) {
                (activeConnections + closedConnections).firstOrNull { it.id == detailId }?.let {
                    openDetailUpdater?.invoke(it)
                }
            }
        }
    }

    /**
     * Carries one poll's results from the IO thread to the main thread as a single value, so all
     * the fields are applied together.
     */
    private data class FetchSnapshot(
        val activeList: List<ConnectionItem>,
        val closedList: List<ConnectionItem>,
        val totalUpload: Long,
        val totalDownload: Long,
        val totalUploadSpeed: Long,
        val totalDownloadSpeed: Long,
        val trafficSnapshot: Map<String, Triple<Long, Long, Long>>,
    )

    /**
     * Adds a bearer authorization header only when a non-blank secret is configured.
     */
    internal fun buildClashRequest(url: String): Request.Builder {
        return Request.Builder().url(url).apply {
            DataStore.clashApiSecret.takeIf { it.isNotBlank() }?.let { secret ->
                header("Authorization", "Bearer $secret")
            }
        }
    }

    /**
     * Null when the host activity is not `MainActivity` or has no bound service, which sends reads
     * and closes to the HTTP fallback.
     */
    private fun currentService(): ISagerNetService? = (activity as? MainActivity)?.connection?.service
}
