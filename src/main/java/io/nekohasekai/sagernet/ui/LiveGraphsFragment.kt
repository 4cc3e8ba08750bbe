/*
 * Shows live charts of proxy and direct traffic, core CPU, memory and connection count, with a
 * traffic statistics card below them. After the view is created, a coroutine runs while the view
 * is started. Every POLL_MS it pulls samples from the service into LiveHistory, redraws all four
 * charts and their value tags, and every STATS_REFRESH_TICKS ticks reloads the stats table. Hidden
 * rows and columns, the window range, smoothing and markers live in fields mirrored to DataStore,
 * and applyState pushes them into the chart views. Stats are read on the IO dispatcher from
 * TrafficStatsDb plus unsaved data from the service, then sorted and drawn into a pool of reused
 * row bindings; tapping a row or a trend bar opens a detail dialog.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.format.Formatter
import android.util.LruCache
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LiveSeries
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.TrafficStatsDb
import io.nekohasekai.sagernet.databinding.ItemTrafficStatRowBinding
import io.nekohasekai.sagernet.databinding.LayoutLiveGraphsBinding
import io.nekohasekai.sagernet.databinding.LayoutLiveLegendRowBinding
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.widget.DailyBarChartView
import io.nekohasekai.sagernet.widget.ListListener
import io.nekohasekai.sagernet.widget.LiveChartView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Acts as its own toolbar menu listener. Nearly every method reaches views through binding!!, so
 * it must only run between onViewCreated and the view's destruction, which the view-lifecycle
 * scopes used below ensure for coroutine work.
 */
class LiveGraphsFragment : ToolbarFragment(R.layout.layout_live_graphs),
    Toolbar.OnMenuItemClickListener {

    /**
     * One selectable window: its length, the spacing of time ticks, and the id of the toggle
     * button that picks it. Only the index into RANGES is stored in DataStore.
     */
    class Range(val seconds: Int, val tickSeconds: Int, val button: Int)

    /**
     * Pairs an inflated legend row with the chart row it controls, so toggles and the value tags
     * can read the row's key, color and the series fields it plots.
     */
    class LegendRow(
        val binding: LayoutLiveLegendRowBinding, val row: LiveChartView.Row
    )

    // Traffic rows: field 0=Proxy↓ 1=Proxy↑ 2=Direct↓ 3=Direct↑; CPU, RAM and connections use fields 4, 5 and 6.
    private var binding: LayoutLiveGraphsBinding? = null
    /**
     * Both byte-based axes need a Context, so they are built in onViewCreated and stay null until
     * then; render and applyState use them with !!.
     */
    private var rateAxis: LiveChartView.Axis? = null
    private var bytesAxis: LiveChartView.Axis? = null
    /**
     * Resolved in onViewCreated and reused for the traffic rows, the summary dots and bar, the
     * per-row bars and the trend chart. It stays 0 until then, so setupStatsCard must run after it
     * is set.
     */
    private var proxyColor = 0
    private var directColor = 0
    /**
     * These two axes need no Context, so they can be built with the fragment.
     */
    private val percentAxis = LiveChartView.percentAxis()
    private val countAxis = LiveChartView.countAxis()
    /**
     * Rebuilt on every onViewCreated; it holds bindings of views in the current layout only.
     */
    private val legend = mutableListOf<LegendRow>()
    /**
     * Keys of traffic rows the user has hidden. Persisted through saveHidden and handed to the
     * chart as a copied set in applyState.
     */
    private val hiddenRows = mutableSetOf<String>()
    /**
     * Holds COLUMN_DOWN and/or COLUMN_UP. DataStore keeps it as a bit mask rather than as strings
     * (1 = down hidden, 2 = up hidden).
     */
    private val hiddenColumns = mutableSetOf<String>()
    /**
     * Index into RANGES. The initial 1 (the 120 s range) only holds until onViewCreated reads the
     * saved value.
     */
    private var range = 1
    private var smooth = true
    private var showMarkers = true

    /**
     * Defaults for the stats card; setupStatsCard overwrites them from the ordinals saved in
     * DataStore.
     */
    private var statsPeriod = StatsPeriod.TODAY
    private var statsDimension = StatsDimension.DAILY
    private var sortField = SortField.TOTAL
    private var sortDescending = true
    /**
     * Reset to false whenever the period or dimension changes, so a newly loaded table starts
     * collapsed to COLLAPSED_ROW_LIMIT rows.
     */
    private var statsExpanded = false

    /**
     * Display label and icon for one app row, as resolved by resolveAppVisual.
     */
    class AppVisual(val label: String, val icon: Drawable)

    /**
     * Holds up to 128 resolved apps keyed by "appKey#uid". Without it, every stats refresh in the
     * app dimension (about every 5 s) would query the package manager for each row again.
     */
    private val appCache = LruCache<String, AppVisual>(128)

    /**
     * One snapshot produced by loadStats or loadSessionStats. Keeping it lets sorting, expanding
     * and bar taps redraw without reloading.
     */
    data class LoadedStats(
        val summary: TrafficStatsDb.TrafficSummary,
        val rows: List<DisplayRow>,
        val trendBars: List<DailyBarChartView.BarItem>,
    )

    /**
     * All-zero placeholder, so sorting or tapping before the first load sees an empty table rather
     * than null.
     */
    private var lastLoadedStats = LoadedStats(
        TrafficStatsDb.TrafficSummary(0, 0, 0, 0),
        emptyList(),
        emptyList(),
    )

    /**
     * The order of steps matters. The binding and colors must exist before setupStatsCard. The
     * saved range, toggles and hidden sets must be restored before applyState. The first
     * applyState and render draw a frame before the first poll arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutLiveGraphsBinding.bind(view)

        toolbar.setTitle(R.string.menu_traffic_charts)
        toolbar.inflateMenu(R.menu.live_graphs_menu)
        toolbar.setOnMenuItemClickListener(this)
        /**
         * mutate() gives this menu icon its own drawable state, so tinting it does not recolor
         * other users of the same drawable resource.
         */
        val iconTint = requireContext().getColorAttr(android.R.attr.textColorPrimary)
        toolbar.menu?.findItem(R.id.action_live_clear)?.icon?.mutate()?.let {
            DrawableCompat.setTint(it, iconTint)
        }

        /**
         * ListListener receives the scroll view's window insets.
         */
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.liveScroll, ListListener)

        /**
         * Bindings kept from an earlier view belong to views no longer on screen. Clearing both
         * lists makes legend rows and stats rows inflate into the new layout.
         */
        legend.clear()
        rowPool.clear()

        /**
         * Rebuilds the hidden sets from DataStore. A saved mask of 3 hides both the down and up
         * columns; 0 hides neither.
         */
        hiddenRows.clear()
        hiddenColumns.clear()
        hiddenRows.addAll(DataStore.liveGraphHiddenRows)
        val dirs = DataStore.liveGraphHiddenDirs
        if (dirs and 1 != 0) hiddenColumns.add(COLUMN_DOWN)
        if (dirs and 2 != 0) hiddenColumns.add(COLUMN_UP)

        /**
         * A stored index outside the array is clamped rather than failing. For example 7 becomes 3
         * (10 minutes) and -1 becomes 0.
         */
        range = DataStore.liveGraphRange.coerceIn(0, RANGES.size - 1)
        smooth = DataStore.liveGraphSmooth
        showMarkers = DataStore.liveGraphMarkers
        /**
         * Makes the checkable menu items match the restored flags.
         */
        toolbar.menu?.findItem(R.id.action_live_smooth)?.isChecked = smooth
        toolbar.menu?.findItem(R.id.action_live_events)?.isChecked = showMarkers

        val ctx = requireContext()
        rateAxis = LiveChartView.rateAxis(ctx)
        bytesAxis = LiveChartView.bytesAxis(ctx)

        proxyColor = LiveChartView.proxyColor(ctx)
        directColor = LiveChartView.directColor(ctx)
        /**
         * Proxy plots series fields 0 and 1 and Direct plots 2 and 3, which are the down and up
         * values of each.
         */
        val rows = listOf(
            LiveChartView.Row(ROW_PROXY, getString(R.string.live_graph_proxy), proxyColor, true, intArrayOf(0, 1)),
            LiveChartView.Row(ROW_DIRECT, getString(R.string.live_graph_direct), directColor, false, intArrayOf(2, 3)),
        )

        /**
         * The traffic chart is the only one with two rows and two columns, so hidden rows, hidden
         * columns, ticks and markers in applyState apply to it alone.
         */
        binding!!.liveTrafficChart.setup(
            rows,
            listOf(LiveChartView.Column(COLUMN_DOWN, "↓", false, true), LiveChartView.Column(COLUMN_UP, "↑", true, false)),
            rateAxis!!, false, true
        )

        val coreColor = LiveChartView.coreColor(ctx)
        val coreName = getString(R.string.live_graph_core)
        /**
         * One unnamed column shared by the three single-series charts.
         */
        val singleCol = listOf(LiveChartView.Column("v", "", false, true))
        /**
         * CPU plots field 4 on the percent axis, RAM field 5 on the bytes axis, and connections
         * field 6 on the count axis.
         */
        binding!!.liveCpuChart.setup(
            listOf(LiveChartView.Row("core", coreName, coreColor, true, intArrayOf(4))),
            singleCol,
            percentAxis, true,
        )
        binding!!.liveRamChart.setup(
            listOf(LiveChartView.Row("core", coreName, coreColor, true, intArrayOf(5))),
            singleCol,
            bytesAxis!!, true,
        )
        binding!!.liveConnectionsChart.setup(
            listOf(LiveChartView.Row("core", coreName, coreColor, true, intArrayOf(6))),
            singleCol,
            countAxis, true,
        )
        /**
         * All four charts read the same LiveHistory.series, so they always cover the same samples
         * and time span.
         */
        for (chart in charts()) chart.setData(LiveHistory.series)

        /**
         * One legend row per traffic row, inflated straight into liveLegend. A tap hides or shows
         * that row; a long press solos it.
         */
        for (row in rows) {
            val legendBinding = LayoutLiveLegendRowBinding.inflate(
                layoutInflater, binding!!.liveLegend, true
            )
            legendBinding.liveLegendName.text = row.label
            legendBinding.root.setOnClickListener { toggleRow(row.key) }
            legendBinding.root.setOnLongClickListener { soloRow(row.key); true }
            legend.add(LegendRow(legendBinding, row))
        }

        /**
         * Falls back to a fixed gray if the theme's secondary text color cannot be resolved.
         */
        val dirKeyColor = MaterialColors.getColor(ctx, android.R.attr.textColorSecondary, 0xFF808080.toInt())
        binding!!.liveColumnDown.text = "↓ ${getString(R.string.live_graph_down)}"
        binding!!.liveColumnUp.text = "↑ ${getString(R.string.live_graph_up)}"
        /**
         * The direction keys use a solid line for down and a dashed line for up.
         */
        binding!!.liveColumnDown.setCompoundDrawablesRelativeWithIntrinsicBounds(
            lineKey(dirKeyColor, false), null, null, null
        )
        binding!!.liveColumnUp.setCompoundDrawablesRelativeWithIntrinsicBounds(
            lineKey(dirKeyColor, true), null, null, null
        )
        /**
         * Tapping a direction label hides or shows that direction across both traffic rows
         * (clickAction0 and clickAction1).
         */
        binding!!.liveColumnDown.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 0))
        binding!!.liveColumnUp.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 1))

        /**
         * The saved range is checked before the listener is added, so restoring it does not call
         * back into the listener, write DataStore again or run applyState twice.
         */
        binding!!.liveRange.check(RANGES[range].button)
        binding!!.liveRange.addOnButtonCheckedListener(LiveGraphsFragmentExternalSyntheticLambda4(this, 0))

        /**
         * Opens the connections screen (clickAction2).
         */
        binding!!.liveConnectionsHeader.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 2))

        // Keep the scrub position of all charts in sync without re-entering from the mirrored charts.
        var syncing = false
        /**
         * When one chart starts, moves or ends a scrub, every other chart gets the same anchor
         * time. The flag makes any scrub callback fired during that mirroring return at once, and
         * render then updates the value tags to the scrubbed values.
         */
        for (chart in charts()) {
            chart.setOnScrubChanged { scrubbing, anchorMillis ->
                if (syncing) return@setOnScrubChanged
                syncing = true
                for (other in charts()) if (other !== chart) {
                    other.setExternalAnchor(scrubbing, anchorMillis)
                }
                render()
                syncing = false
            }
        }

        /**
         * Needs proxyColor and directColor, which are set above.
         */
        setupStatsCard()

        applyState()
        render()
        /**
         * repeatOnLifecycle cancels the loop when the view stops and starts a new one when it
         * starts again. Resetting the counter makes the first tick after each start refresh the
         * table at once (0 % 10 == 0), then ticks 10, 20 and so on, about every 5 s at 500 ms per
         * tick.
         */
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                statsTickCounter = 0
                while (isActive) {
                    pull()
                    render()
                    // Periodic refreshes read pending data without forcing the service to flush
                    // it.
                    if (statsTickCounter++ % STATS_REFRESH_TICKS == 0) refreshStatsTable(false)
                    delay(POLL_MS)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        legend.clear()
        rowPool.clear()
    }

    /** Pull new samples from the service into LiveHistory. */
    internal suspend fun pull() {
        // Each missing link (not in MainActivity, no connection, no bound service) skips this tick
        // quietly; the loop keeps polling.
        val active = activity as? MainActivity ?: return
        val connection = active.connection ?: return
        val service = connection.service ?: return
        // Session and serial are read on the main thread before switching to IO, and the call
        // passes them to the service.
        val session = LiveHistory.session
        val serial = LiveHistory.serial
        // runCatching turns a failing remote call into null, and the elvis return then drops the
        // tick instead of ending the polling loop.
        val batch: LiveStatsBatch = withContext(Dispatchers.IO) {
            runCatching { service.getLiveStats(session, serial) }.getOrNull()
        } ?: return
        // Runs back on the main thread after withContext, so the merge happens on the same thread
        // as render.
        LiveHistory.merge(batch)
    }

    /**
     * Counts poll ticks; the polling loop resets it on each start and uses it to space out stats
     * refreshes.
     */
    internal var statsTickCounter = 0
    /**
     * Grows to the largest number of rows ever shown. Rows not needed for the current table are
     * hidden, not removed, and reused on the next render.
     */
    private val rowPool = mutableListOf<ItemTrafficStatRowBinding>()

    /** Memory of the background service process, queried from the service together with the stats table. */
    private var bgProcessPssBytes = 0L

    /**
     * Period and dimension are copied before going to IO, so the result matches the selection made
     * when the load began. The service memory is only asked for while the state is Connected, and
     * a failing call yields 0.
     */
    internal suspend fun refreshStatsTable(flushPending: Boolean) {
        val period = statsPeriod
        val dimension = statsDimension
        val service = (activity as? MainActivity)?.connection?.service
        val (stats, newPss) = withContext(Dispatchers.IO) {
            val stats = loadStats(period, dimension, service, flushPending)
            val pss = if (DataStore.serviceState == BaseService.State.Connected) {
                runCatching { service?.servicePssBytes ?: 0L }.getOrDefault(0L)
            } else {
                0L
            }
            stats to pss
        }
        // The fragment may have been detached while the IO work ran; in that case nothing is drawn
        // or stored.
        if (!isAdded) return
        // Stored before rendering, so the RAM tag on the next render and later sorts or bar taps
        // all use this snapshot.
        bgProcessPssBytes = newPss
        lastLoadedStats = stats
        renderStatsSummary(stats.summary)
        renderTrendChart(stats.trendBars)
        renderStatsRows(stats)
    }

    /** Render all chart legends/tag values + connections count, once per tick. */
    internal fun render() {
        // Every chart gets the running flag and the current marker list on each tick, then
        // invalidates to redraw with new samples.
        val running = DataStore.serviceState == BaseService.State.Connected
        val markers = LiveHistory.markers
        for (chart in charts()) {
            chart.running = running
            chart.markers = markers
            chart.invalidate()
        }
        val series = LiveHistory.series
        // "Current value" means the most recently sampled point, not the last element of the window.
        // Without fresh samples, taking the last retained one would falsely show traffic still happening.
        val last = if (series.size > 0 && SystemClock.elapsedRealtime() - series.latestTime <= STALE_MS) {
            series.size - 1
        } else {
            -1
        }
        // While any chart is scrubbed, every tag shows its own chart's value at the shared scrub
        // time instead of the latest sample.
        val anyScrub = charts().any { it.isScrubActive }

        // Each legend row shows its down value (first field) and up value (second field),
        // formatted with the rate axis.
        for (row in legend) {
            row.binding.liveLegendDown.renderShow(
                anyScrub, last, series, binding!!.liveTrafficChart, row.row.fields[0], rateAxis!!
            )
            row.binding.liveLegendUp.renderShow(
                anyScrub, last, series, binding!!.liveTrafficChart, row.row.fields[1], rateAxis!!
            )
        }

        binding!!.liveCpuValue.renderShow(
            anyScrub, last, series, binding!!.liveCpuChart, 4, percentAxis
        )

        // RAM tag value: connected and background process memory > 0 → append its memory
        val ramBase = renderValueOf(anyScrub, last, series, binding!!.liveRamChart, 5)
        // A NaN value shows a dash. Otherwise the RAM tag shows the core value, and while running
        // with a positive background memory reading it adds that reading through the string
        // template, e.g. base "120 MB" plus "85 MB". While scrubbing only the base is shown, since
        // the memory reading is a current value.
        binding!!.liveRamValue.text = if (ramBase.isNaN()) "—" else {
            val baseText = bytesAxis!!.format(ramBase)
            if (!anyScrub && running && bgProcessPssBytes > 0L) {
                getString(
                    R.string.live_graph_ram_with_pss,
                    baseText,
                    Formatter.formatShortFileSize(requireContext(), bgProcessPssBytes),
                )
            } else {
                baseText
            }
        }

        binding!!.liveConnectionsValue.renderShow(
            anyScrub, last, series, binding!!.liveConnectionsChart, 6, countAxis
        )
    }

    /**
     * Writes one tag: the value chosen by renderValueOf, formatted by the given axis, or a dash
     * when there is none.
     */
    private inline fun TextView.renderShow(
        anyScrub: Boolean, last: Int, series: LiveSeries,
        chart: LiveChartView, field: Int, fallback: LiveChartView.Axis
    ) {
        val value = renderValueOf(anyScrub, last, series, chart, field)
        text = if (value.isNaN()) "—" else fallback.format(value)
    }

    /**
     * Order of choice: the chart's scrubbed value while any scrub is active; else the sample at
     * index last; else NaN when there is no recent sample.
     */
    private fun renderValueOf(
        anyScrub: Boolean, last: Int, series: LiveSeries, chart: LiveChartView, field: Int
    ): Float = if (anyScrub) {
        chart.scrubbedValueForField(field)
    } else if (last >= 0) {
        series.value(field, last)
    } else {
        Float.NaN
    }

    /**
     * remove returns false only when the key was absent, so the add runs only then, flipping
     * visibility in one step.
     */
    private fun toggleRow(key: String) {
        if (!hiddenRows.remove(key)) hiddenRows.add(key)
        saveHidden()
        applyState()
    }

    /** Long-press to enter Solo: if current state is that row only, restore all; otherwise hide all except that row. */
    private fun soloRow(key: String) {
        val keys = legend.map { it.row.key }
        val onlyThis = keys.all { (it !in hiddenRows) == (it == key) }
        for (rowKey in keys) {
            hiddenRows.remove(rowKey)
            if (!onlyThis && rowKey != key) hiddenRows.add(rowKey)
        }
        saveHidden()
        applyState()
    }

    /**
     * Flips one direction column the same way toggleRow flips a row.
     */
    private fun toggleColumn(key: String) {
        if (!hiddenColumns.remove(key)) hiddenColumns.add(key)
        saveHidden()
        applyState()
    }

    /**
     * Every handled item falls through to applyState and returns true; unknown items return false
     * so the toolbar can pass them on.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_live_smooth -> {
                smooth = !smooth
                item.isChecked = smooth
                DataStore.liveGraphSmooth = smooth
            }

            R.id.action_live_events -> {
                showMarkers = !showMarkers
                item.isChecked = showMarkers
                DataStore.liveGraphMarkers = showMarkers
            }

            // Clears the shared history, resets each chart's view, and re-renders so the tags turn
            // to dashes at once.
            R.id.action_live_clear -> {
                LiveHistory.clear()
                for (chart in charts()) chart.resetView()
                render()
            }

            R.id.action_live_show_all -> {
                // With nothing hidden, the item returns early, skipping the DataStore write and
                // applyState.
                if (hiddenRows.isEmpty() && hiddenColumns.isEmpty()) return true
                hiddenRows.clear()
                hiddenColumns.clear()
                saveHidden()
            }

            else -> return false
        }
        applyState()
        return true
    }

    private fun applyState() {
        // The title shows whole minutes, e.g. 300 s gives 5. The traffic chart gets the window,
        // ticks, smoothing, markers and copies of the hidden sets, so later edits to the
        // fragment's sets do not reach the chart until the next applyState. The other three charts
        // only follow window and smoothing.
        val dur = RANGES[range]
        binding!!.liveWindowTitle.text = getString(R.string.ui_live_window, dur.seconds / 60)
        val windowMs = dur.seconds * 1000L
        val tickMs = dur.tickSeconds * 1000L
        binding!!.liveTrafficChart.apply {
            this.windowMs = windowMs
            this.tickMs = tickMs
            smooth = this@LiveGraphsFragment.smooth
            showMarkers = this@LiveGraphsFragment.showMarkers
            hiddenRows = this@LiveGraphsFragment.hiddenRows.toSet()
            hiddenColumns = this@LiveGraphsFragment.hiddenColumns.toSet()
            invalidate()
        }
        for (chart in listOf(
            binding!!.liveCpuChart, binding!!.liveRamChart, binding!!.liveConnectionsChart
        )) {
            chart.windowMs = windowMs
            chart.smooth = smooth
            chart.invalidate()
        }

        // A legend value is dimmed to half alpha when its row or its direction is hidden. The name
        // and dot follow the row only: a hidden row shows an outlined dot instead of a filled one.
        val downHidden = COLUMN_DOWN in hiddenColumns
        val upHidden = COLUMN_UP in hiddenColumns
        for (row in legend) {
            val visible = row.row.key !in hiddenRows
            row.binding.liveLegendDot.background = dot(row.row.color, visible)
            row.binding.liveLegendName.alpha = if (visible) 1f else 0.5f
            row.binding.liveLegendDown.alpha = if (visible && !downHidden) 1f else 0.5f
            row.binding.liveLegendUp.alpha = if (visible && !upHidden) 1f else 0.5f
        }
        binding!!.liveColumnDown.alpha = if (downHidden) 0.5f else 1f
        binding!!.liveColumnUp.alpha = if (upHidden) 0.5f else 1f
    }

    /**
     * Returns a new list on each call, in the order traffic, CPU, RAM, connections. It reads
     * binding!!, so it is only valid while the view exists.
     */
    private fun charts() = listOf(
        binding!!.liveTrafficChart,
        binding!!.liveCpuChart,
        binding!!.liveRamChart,
        binding!!.liveConnectionsChart
    )

    /**
     * Filled oval for a visible row, outlined oval for a hidden one. The stroke is 1.5 dp but
     * never under 1 px; at density 1.0 it is 1 px, at 2.0 it is 3 px.
     */
    private fun dot(color: Int, filled: Boolean): GradientDrawable {
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (filled) setColor(color) else setStroke((1.5f * density).toInt().coerceAtLeast(1), color)
        }
    }

    /**
     * A 14×8 dp line key. The dashed form uses a 1.5 dp stroke with 4 dp dashes and 3 dp gaps; the
     * solid form uses 2 dp. Both strokes are at least 1 px.
     */
    private fun lineKey(color: Int, dashed: Boolean): GradientDrawable {
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.LINE
            if (dashed) {
                setStroke(
                    (1.5f * density).toInt().coerceAtLeast(1),
                    color,
                    4f * density,
                    3f * density
                )
            } else {
                setStroke((2f * density).toInt().coerceAtLeast(1), color)
            }
            setSize((14 * density).toInt(), (8 * density).toInt())
        }
    }

    /**
     * Example: hiddenColumns {d, u} is stored as 1 or 2 = 3, and {u} alone as 2.
     */
    private fun saveHidden() {
        DataStore.liveGraphHiddenRows = hiddenRows.toSet()
        DataStore.liveGraphHiddenDirs =
            (if (COLUMN_DOWN in hiddenColumns) 1 else 0) or (if (COLUMN_UP in hiddenColumns) 2 else 0)
    }

    /** Sets the LinearLayout weight of a bar segment, clamped at zero. */
    private fun setWeight(view: View, weight: Float) {
        // Does nothing when the view is not in a LinearLayout. Assigning layoutParams again makes
        // the new weight take effect on the next layout pass.
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        params.weight = weight.coerceAtLeast(0f)
        view.layoutParams = params
    }

    /**
     * Saved ordinals outside the enum range fall back to TODAY, DAILY and TOTAL. Listeners are
     * attached after the initial checks, so restoring the selection does not trigger a reload.
     */
    private fun setupStatsCard() {
        val periods = StatsPeriod.entries.toTypedArray()
        val savedPeriod = DataStore.trafficStatsPeriod
        statsPeriod = if (savedPeriod in periods.indices) periods[savedPeriod] else StatsPeriod.TODAY
        val dims = StatsDimension.entries.toTypedArray()
        val savedDim = DataStore.trafficStatsDimension
        statsDimension = if (savedDim in dims.indices) dims[savedDim] else StatsDimension.DAILY
        val sortValues = SortField.entries.toTypedArray()
        val savedSort = DataStore.trafficStatsSortField
        sortField = if (savedSort in sortValues.indices) sortValues[savedSort] else SortField.TOTAL
        sortDescending = DataStore.trafficStatsSortDesc

        // The summary dots and bar segments use the same proxy and direct colors as the live
        // traffic chart.
        binding!!.dotSummaryProxy.background = dot(proxyColor, true)
        binding!!.dotSummaryDirect.background = dot(directColor, true)
        binding!!.summaryBarProxy.setBackgroundColor(proxyColor)
        binding!!.summaryBarDirect.setBackgroundColor(directColor)

        binding!!.btnStatsClear.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 3))

        // The period is mapped to its chip once for checking and once for the title, so showPeriod
        // reads the text of the chip that was restored.
        binding!!.statsPeriodChips.check(
            when (statsPeriod) {
                StatsPeriod.SESSION -> R.id.chip_period_session
                StatsPeriod.TODAY -> R.id.chip_period_today
                StatsPeriod.LAST_7D -> R.id.chip_period_7d
                StatsPeriod.LAST_30D -> R.id.chip_period_30d
                StatsPeriod.ALL -> R.id.chip_period_all
            }
        )
        showPeriod(
            when (statsPeriod) {
                StatsPeriod.SESSION -> R.id.chip_period_session
                StatsPeriod.TODAY -> R.id.chip_period_today
                StatsPeriod.LAST_7D -> R.id.chip_period_7d
                StatsPeriod.LAST_30D -> R.id.chip_period_30d
                StatsPeriod.ALL -> R.id.chip_period_all
            }
        )
        // An empty selection is ignored, and so is a repeat of the current period. A real change
        // updates the title, stores the ordinal, collapses the table and reloads.
        binding!!.statsPeriodChips.setOnCheckedStateChangeListener { _, checkedIds ->
            val checkedId = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val period = when (checkedId) {
                R.id.chip_period_session -> StatsPeriod.SESSION
                R.id.chip_period_today -> StatsPeriod.TODAY
                R.id.chip_period_7d -> StatsPeriod.LAST_7D
                R.id.chip_period_30d -> StatsPeriod.LAST_30D
                R.id.chip_period_all -> StatsPeriod.ALL
                else -> StatsPeriod.TODAY
            }
            if (period != statsPeriod) {
                statsPeriod = period
                showPeriod(checkedId)
                DataStore.trafficStatsPeriod = statsPeriod.ordinal
                statsExpanded = false
                viewLifecycleOwner.lifecycleScope.launch {
                    // Any period other than the session asks loadStats to make the service flush
                    // its pending stats, instead of merging the pending JSON.
                    refreshStatsTable(statsPeriod != StatsPeriod.SESSION)
                }
            }
        }

        binding!!.statsDimensionGroup.check(
            when (statsDimension) {
                StatsDimension.DAILY -> R.id.btn_dim_daily
                StatsDimension.PROFILE -> R.id.btn_dim_profile
                StatsDimension.APP -> R.id.btn_dim_app
            }
        )
        // A change of dimension goes to toggleAction1.
        binding!!.statsDimensionGroup.addOnButtonCheckedListener(LiveGraphsFragmentExternalSyntheticLambda4(this, 1))

        // Uses the loaded row for the tapped day when there is one. In the TODAY period the trend
        // shows seven days but the table holds only today, so for other days a row is built from
        // the bar itself when it has any bytes. Proxy and direct totals then go into the Rx
        // fields, with Tx left at 0.
        binding!!.dailyBarChart.onBarSelected = { bar ->
            val row = lastLoadedStats.rows.firstOrNull { it.key == bar.day }
            if (row != null) {
                showRowDetailDialog(row)
            } else if (bar.totalBytes > 0L) {
                showRowDetailDialog(
                    DisplayRow(
                        key = bar.day,
                        title = formatDayLabel(bar.day),
                        subtitle = "",
                        icon = null,
                        showIcon = false,
                        col1Bytes = bar.proxyBytes,
                        col2Bytes = bar.directBytes,
                        totalBytes = bar.totalBytes,
                        primaryBarBytes = bar.proxyBytes,
                        secondaryBarBytes = bar.directBytes,
                        dimension = StatsDimension.DAILY,
                        proxyRx = bar.proxyBytes,
                        directRx = bar.directBytes,
                    )
                )
            }
        }

        // Tapping a numeric header sorts by that column (clickAction4 to clickAction6); the expand
        // button is clickAction7.
        binding!!.tvTableCol1.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 4))
        binding!!.tvTableCol2.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 5))
        binding!!.tvTableColTotal.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 6))
        binding!!.btnStatsExpand.setOnClickListener(LiveGraphsFragmentExternalSyntheticLambda2(this, 7))
        updateTableHeaders()
    }

    /**
     * Title is the stats title plus the chip's text. Nothing changes if no view with that id
     * exists.
     */
    private fun showPeriod(checkedId: Int) {
        val chip = binding!!.statsPeriodChips.findViewById<TextView>(checkedId) ?: return
        binding!!.historyPeriodTitle.text =
            getString(R.string.traffic_stats_title) + " · " + chip.text
    }

    /**
     * Tapping the active column flips the direction; tapping another column starts it descending.
     * Both are stored and the table is redrawn from the snapshot.
     */
    private fun onSortHeaderClicked(field: SortField) {
        if (sortField == field) {
            sortDescending = !sortDescending
        } else {
            sortField = field
            sortDescending = true
        }
        DataStore.trafficStatsSortField = sortField.ordinal
        DataStore.trafficStatsSortDesc = sortDescending
        updateTableHeaders()
        renderStatsRows(lastLoadedStats)
    }

    /**
     * The PROFILE dimension labels its columns down and up; DAILY and APP label them proxy and
     * direct. Only the active sort column gets the arrow (▼ descending, ▲ ascending) and the
     * primary text color.
     */
    private fun updateTableHeaders() {
        val (name, col1, col2) = when (statsDimension) {
            StatsDimension.DAILY -> Triple(
                getString(R.string.traffic_stats_col_date),
                getString(R.string.live_graph_proxy),
                getString(R.string.live_graph_direct),
            )

            StatsDimension.PROFILE -> Triple(
                getString(R.string.traffic_stats_col_profile),
                "↓ ${getString(R.string.live_graph_down)}",
                "↑ ${getString(R.string.live_graph_up)}",
            )

            StatsDimension.APP -> Triple(
                getString(R.string.traffic_stats_col_app),
                getString(R.string.live_graph_proxy),
                getString(R.string.live_graph_direct),
            )
        }
        val arrow = if (sortDescending) " ▼" else " ▲"
        val total = getString(R.string.live_graph_total)
        val primary = requireContext().getColorAttr(android.R.attr.textColorPrimary)
        val secondary = requireContext().getColorAttr(android.R.attr.textColorSecondary)
        binding!!.tvTableColName.text = name
        binding!!.tvTableCol1.text =
            if (sortField == SortField.COL1) "$col1$arrow" else col1
        binding!!.tvTableCol2.text =
            if (sortField == SortField.COL2) "$col2$arrow" else col2
        binding!!.tvTableColTotal.text =
            if (sortField == SortField.TOTAL) "$total$arrow" else total
        binding!!.tvTableCol1.setTextColor(
            if (sortField == SortField.COL1) primary else secondary
        )
        binding!!.tvTableCol2.setTextColor(
            if (sortField == SortField.COL2) primary else secondary
        )
        binding!!.tvTableColTotal.setTextColor(
            if (sortField == SortField.TOTAL) primary else secondary
        )
    }

    private fun renderStatsRows(stats: LoadedStats) {
        // sortedBy and sortedByDescending are stable, so rows with equal bytes keep the order
        // loadStats produced.
        val rows = when (sortField) {
            SortField.COL1 -> if (sortDescending) stats.rows.sortedByDescending { it.col1Bytes } else stats.rows.sortedBy { it.col1Bytes }
            SortField.COL2 -> if (sortDescending) stats.rows.sortedByDescending { it.col2Bytes } else stats.rows.sortedBy { it.col2Bytes }
            SortField.TOTAL -> if (sortDescending) stats.rows.sortedByDescending { it.totalBytes } else stats.rows.sortedBy { it.totalBytes }
        }
        // With no rows, every pooled row is hidden and the empty text replaces the table and the
        // expand button.
        if (rows.isEmpty()) {
            for (row in rowPool) row.root.visibility = View.GONE
            binding!!.tvStatsEmpty.visibility = View.VISIBLE
            binding!!.btnStatsExpand.visibility = View.GONE
            return
        }
        binding!!.tvStatsEmpty.visibility = View.GONE
        // Example: 40 rows collapsed show 15; expanded, or with 15 or fewer rows, all are shown.
        val showCount = if (!statsExpanded && rows.size > COLLAPSED_ROW_LIMIT) {
            COLLAPSED_ROW_LIMIT
        } else {
            rows.size
        }
        // Bars are scaled to the largest row total, at least 1, so all-zero tables do not divide
        // by zero. Example: maxTotal 100 MB and a row with 30 MB proxy and 20 MB direct gives
        // weights 0.3, 0.2 and 0.5 for the empty rest; the top row has no rest.
        val maxTotal = rows.maxOf { it.totalBytes }.coerceAtLeast(1L).toFloat()
        val context = requireContext()
        for (index in 0 until showCount) {
            // Pooled bindings are reused in order; new ones are inflated into statsTableRows and
            // added to the pool only when it runs short.
            val rowBinding = if (index < rowPool.size) {
                rowPool[index]
            } else {
                ItemTrafficStatRowBinding.inflate(layoutInflater, binding!!.statsTableRows, true)
                    .also { rowPool.add(it) }
            }
            rowBinding.root.visibility = View.VISIBLE
            val row = rows[index]
            if (row.showIcon) {
                rowBinding.statIcon.visibility = View.VISIBLE
                rowBinding.statIcon.setImageDrawable(row.icon)
            } else {
                rowBinding.statIcon.visibility = View.GONE
            }
            rowBinding.statTitle.text = row.title
            // An empty or blank subtitle is hidden, so rows without one do not keep an empty line.
            rowBinding.statSubtitle.visibility = if (row.subtitle.isNotBlank()) View.VISIBLE else View.GONE
            rowBinding.statSubtitle.text = row.subtitle
            rowBinding.statCol1.text = formatCellBytes(context, row.col1Bytes)
            rowBinding.statCol2.text = formatCellBytes(context, row.col2Bytes)
            rowBinding.statTotal.text = formatCellBytes(context, row.totalBytes)

            val w1 = row.primaryBarBytes / maxTotal
            val w2 = row.secondaryBarBytes / maxTotal
            val wRest = (1f - w1 - w2).coerceAtLeast(0f)
            rowBinding.statBarPrimary.setBackgroundColor(proxyColor)
            rowBinding.statBarSecondary.setBackgroundColor(directColor)
            setWeight(rowBinding.statBarPrimary, w1)
            setWeight(rowBinding.statBarSecondary, w2)
            setWeight(rowBinding.statBarRest, wRest)

            // The listener is set again on each render, so a reused row always opens the row it
            // now shows.
            rowBinding.root.setOnClickListener { showRowDetailDialog(row) }
        }
        // Pooled rows past showCount stay inflated but hidden.
        for (index in showCount until rowPool.size) {
            rowPool[index].root.visibility = View.GONE
        }
        // The button shows only when there are more rows than the collapsed limit, with a collapse
        // label or a count of all rows.
        if (rows.size > COLLAPSED_ROW_LIMIT) {
            binding!!.btnStatsExpand.visibility = View.VISIBLE
            binding!!.btnStatsExpand.text = if (statsExpanded) {
                getString(R.string.traffic_stats_collapse)
            } else {
                getString(R.string.traffic_stats_show_all_rows, rows.size)
            }
        } else {
            binding!!.btnStatsExpand.visibility = View.GONE
        }
    }

    /**
     * Zero or negative byte counts show a fixed "0 B" instead of going to the formatter.
     */
    private fun formatCellBytes(context: Context, bytes: Long): String {
        if (bytes <= 0) return "0 B"
        return Formatter.formatFileSize(context, bytes)
    }

    /**
     * Today's and yesterday's day strings from TrafficStatsDb become localized words; any other
     * day is shown as is.
     */
    private fun formatDayLabel(day: String): String = when (day) {
        TrafficStatsDb.formatDay() -> getString(R.string.traffic_stats_period_today)
        TrafficStatsDb.dayDaysAgo(1) -> getString(R.string.traffic_stats_yesterday)
        else -> day
    }

    /**
     * The summary bar splits by proxy and direct share of the total, e.g. 3 GB proxy of 4 GB gives
     * weights 0.75 and 0.25. With a zero total both are 0 and the empty segment takes weight 1.
     */
    private fun renderStatsSummary(summary: TrafficStatsDb.TrafficSummary) {
        val context = requireContext()
        binding!!.tvSummaryTotal.text = Formatter.formatFileSize(context, summary.totalAll)
        binding!!.tvSummaryProxy.text = Formatter.formatFileSize(context, summary.totalProxy)
        binding!!.tvSummaryDirect.text = Formatter.formatFileSize(context, summary.totalDirect)
        binding!!.tvSummaryProxyDetail.text =
            "↓ ${Formatter.formatFileSize(context, summary.proxyRx)}  ↑ ${Formatter.formatFileSize(context, summary.proxyTx)}"
        binding!!.tvSummaryDirectDetail.text =
            "↓ ${Formatter.formatFileSize(context, summary.directRx)}  ↑ ${Formatter.formatFileSize(context, summary.directTx)}"

        val denominator = summary.totalAll.toFloat().coerceAtLeast(1f)
        val wProxy = if (summary.totalAll > 0) summary.totalProxy / denominator else 0f
        val wDirect = if (summary.totalAll > 0) summary.totalDirect / denominator else 0f
        val wEmpty = if (summary.totalAll > 0) 0f else 1f
        setWeight(binding!!.summaryBarProxy, wProxy)
        setWeight(binding!!.summaryBarDirect, wDirect)
        setWeight(binding!!.summaryBarEmpty, wEmpty)
    }

    /**
     * The trend chart shows only in the DAILY dimension with bars to draw. Today's bar is
     * highlighted only in the TODAY period.
     */
    private fun renderTrendChart(bars: List<DailyBarChartView.BarItem>) {
        val showChart = statsDimension == StatsDimension.DAILY && bars.isNotEmpty()
        binding!!.dailyBarChart.visibility = if (showChart) View.VISIBLE else View.GONE
        if (!showChart) return
        binding!!.dailyBarChart.highlightedDay =
            if (statsPeriod == StatsPeriod.TODAY) TrafficStatsDb.formatDay() else null
        binding!!.dailyBarChart.setData(
            bars,
            proxyColor,
            directColor,
        )
    }

    /**
     * TODAY and LAST_7D give seven bars ending today; LAST_30D gives thirty. Days with no row get
     * zero bars, and a window with no traffic at all returns an empty list, which hides the chart.
     * Labels are the day text after its first '-', or the localized word for today.
     */
    private fun buildTrendBars(
        period: StatsPeriod,
        dailyMap: Map<String, TrafficStatsDb.DailyRow>,
    ): List<DailyBarChartView.BarItem> {
        if (period == StatsPeriod.SESSION) return emptyList()
        val days = when (period) {
            StatsPeriod.TODAY, StatsPeriod.LAST_7D -> 7
            StatsPeriod.LAST_30D, StatsPeriod.ALL -> 30
            StatsPeriod.SESSION -> return emptyList()
        }
        val today = TrafficStatsDb.formatDay()
        if (period == StatsPeriod.ALL) {
            // ALL uses only days with traffic, sorted by their day strings, keeping the last 30.
            // Fewer than 2 such days give no chart.
            val allDays = dailyMap.values.filter { it.totalAll > 0 }.sortedBy { it.day }.takeLast(30)
            if (allDays.size < 2) return emptyList()
            return allDays.map { row ->
                DailyBarChartView.BarItem(
                    day = row.day,
                    label = if (row.day == today) getString(R.string.traffic_stats_period_today)
                    else row.day.substringAfter('-'),
                    proxyBytes = row.totalProxy,
                    directBytes = row.totalDirect,
                )
            }
        }
        val bars = mutableListOf<DailyBarChartView.BarItem>()
        var hasUsage = false
        // Counts down from days-1 to 0, so bars run oldest to newest with today last.
        for (i in days - 1 downTo 0) {
            val day = TrafficStatsDb.dayDaysAgo(i)
            val row = dailyMap[day]
            val proxy = row?.totalProxy ?: 0L
            val direct = row?.totalDirect ?: 0L
            if (proxy + direct > 0) hasUsage = true
            bars.add(
                DailyBarChartView.BarItem(
                    day = day,
                    label = if (day == today) getString(R.string.traffic_stats_period_today)
                    else day.substringAfter('-'),
                    proxyBytes = proxy,
                    directBytes = direct,
                )
            )
        }
        return if (hasUsage) bars else emptyList()
    }

    /**
     * Working total for one profile while pending data is added to the database rows.
     */
    data class MutableProfileAgg(
        val profileId: Long,
        var profileName: String,
        var profileType: String,
        var rx: Long,
        var tx: Long,
    )

    /**
     * Working total for one app key while pending data is added to the database rows; uid and
     * package may be replaced by pending values.
     */
    data class MutableAppAgg(
        val appKey: String,
        var uid: Int,
        var packageName: String,
        var proxyRx: Long,
        var proxyTx: Long,
        var directRx: Long,
        var directTx: Long,
    )

    /**
     * One table row. Its key is a day, "profile:<id>", "app:<key>" or "session:<day>". col1 and
     * col2 hold proxy and direct bytes for DAILY and APP, and down and up bytes for PROFILE; the
     * PROFILE rows also store those in proxyRx and proxyTx. The bar fields feed the row's two
     * colored segments.
     */
    data class DisplayRow(
        val key: String,
        val title: String,
        val subtitle: String,
        val icon: Drawable?,
        val showIcon: Boolean,
        val col1Bytes: Long,
        val col2Bytes: Long,
        val totalBytes: Long,
        val primaryBarBytes: Long,
        val secondaryBarBytes: Long,
        val dimension: StatsDimension,
        val profileId: Long = 0L,
        val packageName: String = "",
        val uid: Int = -1,
        val proxyRx: Long = 0L,
        val proxyTx: Long = 0L,
        val directRx: Long = 0L,
        val directTx: Long = 0L,
    )

    /**
     * Ordinals of these enums are what DataStore stores, so their order decides how saved values
     * are read back.
     */
    enum class StatsPeriod { SESSION, TODAY, LAST_7D, LAST_30D, ALL }

    enum class StatsDimension { DAILY, PROFILE, APP }

    enum class SortField { COL1, COL2, TOTAL }

    /**
     * The package name is used only when it is not blank and has no '/'; otherwise the first
     * package registered for a non-negative uid is tried. A label that fails or is blank falls
     * back to the package name, and a missing icon to the default activity icon. Without any
     * package, the label comes from the app key, the last segment of the package text, or the uid.
     * Every result, including fallbacks, is cached under "appKey#uid".
     */
    private fun resolveAppVisual(appKey: String, packageName: String, uid: Int): AppVisual {
        val cacheKey = "$appKey#$uid"
        appCache[cacheKey]?.let { return it }
        val pm = SagerNet.application.packageManager
        val resolvedPkg = packageName.takeIf { it.isNotBlank() && !it.contains('/') }
            ?: if (uid >= 0) runCatching { pm.getPackagesForUid(uid)?.firstOrNull() }.getOrNull() else null
        val visual = if (!resolvedPkg.isNullOrBlank()) {
            val info = runCatching { pm.getApplicationInfo(resolvedPkg, 0) }.getOrNull()
            AppVisual(
                label = runCatching { info?.let { pm.getApplicationLabel(it).toString() } }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: resolvedPkg,
                icon = info?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
                    ?: pm.defaultActivityIcon,
            )
        } else {
            val fallbackLabel = when {
                appKey == "system" -> getString(R.string.traffic_stats_system_app)
                packageName.isNotBlank() -> packageName.substringAfterLast('/')
                uid == 0 -> "Root (0)"
                uid == 1000 -> "Android System (1000)"
                uid > 0 -> "UID $uid"
                else -> getString(R.string.traffic_stats_system_app)
            }
            AppVisual(fallbackLabel, pm.defaultActivityIcon)
        }
        appCache.put(cacheKey, visual)
        return visual
    }

    /**
     * Runs on the IO dispatcher. The session period is read only from the service. Other periods
     * read the database, and while connected either ask the service to flush first or fetch its
     * pending JSON to add. A failing call or unparsable JSON leaves pendingJson null, so only the
     * database is used.
     */
    private fun loadStats(
        period: StatsPeriod,
        dimension: StatsDimension,
        service: ISagerNetService?,
        flushPending: Boolean,
    ): LoadedStats {
        if (period == StatsPeriod.SESSION) {
            return loadSessionStats(dimension, service)
        }
        val serviceConnected = DataStore.serviceState.connected
        var pendingJson: JSONObject? = null
        if (serviceConnected && service != null) {
            if (flushPending) {
                runCatching { service.flushTrafficStats() }
            } else {
                val raw = runCatching { service.pendingTrafficStatsJson }.getOrNull().orEmpty()
                if (raw.isNotBlank()) {
                    pendingJson = runCatching { JSONObject(raw) }.getOrNull()
                }
            }
        }

        // Start day of each period, inclusive: LAST_7D starts six days ago so today makes the
        // seventh day, and LAST_30D starts 29 days ago. ALL has no start.
        val sinceDay = when (period) {
            StatsPeriod.SESSION, StatsPeriod.ALL -> null
            StatsPeriod.TODAY -> TrafficStatsDb.formatDay()
            StatsPeriod.LAST_7D -> TrafficStatsDb.dayDaysAgo(6)
            StatsPeriod.LAST_30D -> TrafficStatsDb.dayDaysAgo(29)
        }

        // The pending data counts toward this period only when its day string is not before the
        // start day, compared as strings. A missing "day" field counts as today.
        val pendingDay = pendingJson?.optString("day", TrafficStatsDb.formatDay()).orEmpty()
        val includePending = pendingJson != null && (sinceDay == null || pendingDay >= sinceDay)

        // The summary is the database sum plus the pending summary, field by field; missing
        // pending fields add 0.
        val dbSummary = TrafficStatsDb.querySummary(sinceDay)
        val pendingSummary = if (includePending) pendingJson?.optJSONObject("summary") else null
        val summary = TrafficStatsDb.TrafficSummary(
            proxyRx = dbSummary.proxyRx + (pendingSummary?.optLong("proxyRx", 0) ?: 0L),
            proxyTx = dbSummary.proxyTx + (pendingSummary?.optLong("proxyTx", 0) ?: 0L),
            directRx = dbSummary.directRx + (pendingSummary?.optLong("directRx", 0) ?: 0L),
            directTx = dbSummary.directTx + (pendingSummary?.optLong("directTx", 0) ?: 0L),
        )

        val trendBars: List<DailyBarChartView.BarItem>
        // Each branch assigns trendBars exactly once; only DAILY builds trend bars.
        val rows = when (dimension) {
            StatsDimension.DAILY -> {
                // Day rows from the database in query order, with pending traffic added to its day
                // by mergePendingInto.
                val dailyMap = LinkedHashMap<String, TrafficStatsDb.DailyRow>()
                for (row in TrafficStatsDb.queryDailyRows(sinceDay)) {
                    dailyMap[row.day] = row
                }
                mergePendingInto(pendingSummary, pendingDay, dailyMap, includePending)
                // The "today" view still shows a 7-day trend.
                val trendDailyMap = if (period == StatsPeriod.TODAY) {
                    // Its own seven-day query, with pending data included only if its day falls in
                    // those seven days.
                    val trendSince = TrafficStatsDb.dayDaysAgo(6)
                    val trendMap = LinkedHashMap<String, TrafficStatsDb.DailyRow>()
                    for (row in TrafficStatsDb.queryDailyRows(trendSince)) {
                        trendMap[row.day] = row
                    }
                    mergePendingInto(
                        pendingSummary,
                        pendingDay,
                        trendMap,
                        pendingJson != null && pendingDay >= trendSince,
                    )
                    trendMap
                } else {
                    dailyMap
                }
                trendBars = buildTrendBars(
                    period,
                    trendDailyMap,
                )
                // Days with no traffic are dropped and the rest listed newest first by day string.
                // Today and yesterday get localized titles, so their raw day appears as subtitle.
                dailyMap.values
                    .filter { it.totalAll > 0 }
                    .sortedByDescending { it.day }
                    .map { row ->
                        DisplayRow(
                            key = row.day,
                            title = formatDayLabel(row.day),
                            subtitle = if (row.day == TrafficStatsDb.formatDay() ||
                                row.day == TrafficStatsDb.dayDaysAgo(1)
                            ) row.day else "",
                            icon = null,
                            showIcon = false,
                            col1Bytes = row.totalProxy,
                            col2Bytes = row.totalDirect,
                            totalBytes = row.totalAll,
                            primaryBarBytes = row.totalProxy,
                            secondaryBarBytes = row.totalDirect,
                            dimension = StatsDimension.DAILY,
                            proxyRx = row.proxyRx,
                            proxyTx = row.proxyTx,
                            directRx = row.directRx,
                            directTx = row.directTx,
                        )
                    }
            }

            StatsDimension.PROFILE -> {
                trendBars = emptyList()
                // Database rows keyed by profile id. Pending entries with id 0 or less, or with no
                // bytes, are skipped. Others add their bytes to the existing entry, or start a new
                // one, and a non-blank name or type replaces the stored one.
                val map = LinkedHashMap<Long, MutableProfileAgg>()
                for (row in TrafficStatsDb.queryProfileRows(sinceDay)) {
                    map[row.profileId] = MutableProfileAgg(
                        row.profileId, row.profileName, row.profileType, row.rx, row.tx
                    )
                }
                if (includePending) {
                    val arr = pendingJson?.optJSONArray("profiles")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i) ?: continue
                            val pid = obj.optLong("profileId", 0)
                            val rx = obj.optLong("rx", 0)
                            val tx = obj.optLong("tx", 0)
                            if (pid <= 0 || rx + tx <= 0) continue
                            val name = obj.optString("profileName", "")
                            val type = obj.optString("profileType", "")
                            val existing = map[pid]
                            if (existing == null) {
                                map[pid] = MutableProfileAgg(pid, name, type, rx, tx)
                            } else {
                                if (name.isNotBlank()) existing.profileName = name
                                if (type.isNotBlank()) existing.profileType = type
                                existing.rx += rx
                                existing.tx += tx
                            }
                        }
                    }
                }
                // Profiles with no bytes are dropped. A blank name shows the unknown-profile text,
                // and direct fields stay 0 because profile rows only count proxied traffic.
                map.values
                    .filter { it.rx + it.tx > 0 }
                    .map { row ->
                        val total = row.rx + row.tx
                        DisplayRow(
                            key = "profile:${row.profileId}",
                            title = row.profileName.ifBlank {
                                getString(R.string.traffic_stats_unknown_profile)
                            },
                            subtitle = row.profileType,
                            icon = null,
                            showIcon = false,
                            col1Bytes = row.rx,
                            col2Bytes = row.tx,
                            totalBytes = total,
                            primaryBarBytes = row.rx,
                            secondaryBarBytes = row.tx,
                            dimension = StatsDimension.PROFILE,
                            profileId = row.profileId,
                            proxyRx = row.rx,
                            proxyTx = row.tx,
                            directRx = 0,
                            directTx = 0,
                        )
                    }
            }

            StatsDimension.APP -> {
                trendBars = emptyList()
                // Database rows keyed by app key. Pending entries need a non-blank key and some
                // bytes; their uid replaces the stored one only when non-negative, and their
                // package only when not blank.
                val map = LinkedHashMap<String, MutableAppAgg>()
                for (row in TrafficStatsDb.queryAppRows(sinceDay)) {
                    map[row.appKey] = MutableAppAgg(
                        row.appKey, row.uid, row.packageName,
                        row.proxyRx, row.proxyTx, row.directRx, row.directTx
                    )
                }
                if (includePending) {
                    val arr = pendingJson?.optJSONArray("apps")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i) ?: continue
                            val key = obj.optString("appKey", "")
                            if (key.isBlank()) continue
                            val uid = obj.optInt("uid", -1)
                            val pkg = obj.optString("packageName", "")
                            val pRx = obj.optLong("proxyRx", 0)
                            val pTx = obj.optLong("proxyTx", 0)
                            val dRx = obj.optLong("directRx", 0)
                            val dTx = obj.optLong("directTx", 0)
                            if (pRx + pTx + dRx + dTx <= 0) continue
                            val existing = map[key]
                            if (existing == null) {
                                map[key] = MutableAppAgg(key, uid, pkg, pRx, pTx, dRx, dTx)
                            } else {
                                if (uid >= 0) existing.uid = uid
                                if (pkg.isNotBlank()) existing.packageName = pkg
                                existing.proxyRx += pRx
                                existing.proxyTx += pTx
                                existing.directRx += dRx
                                existing.directTx += dTx
                            }
                        }
                    }
                }
                // Apps with no bytes are dropped. The package name becomes the subtitle only when
                // it differs from the resolved label, so it is not shown twice.
                map.values
                    .filter { it.proxyRx + it.proxyTx + it.directRx + it.directTx > 0 }
                    .map { row ->
                        val proxyBytes = row.proxyRx + row.proxyTx
                        val directBytes = row.directRx + row.directTx
                        val visual = resolveAppVisual(row.appKey, row.packageName, row.uid)
                        DisplayRow(
                            key = "app:${row.appKey}",
                            title = visual.label,
                            subtitle = if (row.packageName.isNotBlank() &&
                                row.packageName != visual.label
                            ) row.packageName else "",
                            icon = visual.icon,
                            showIcon = true,
                            col1Bytes = proxyBytes,
                            col2Bytes = directBytes,
                            totalBytes = proxyBytes + directBytes,
                            primaryBarBytes = proxyBytes,
                            secondaryBarBytes = directBytes,
                            dimension = StatsDimension.APP,
                            packageName = row.packageName,
                            uid = row.uid,
                            proxyRx = row.proxyRx,
                            proxyTx = row.proxyTx,
                            directRx = row.directRx,
                            directTx = row.directTx,
                        )
                    }
            }
        }
        return LoadedStats(summary, rows, trendBars)
    }

    /** Stats of the current service session only, read from the service's session stats JSON. */
    private fun loadSessionStats(
        dimension: StatsDimension,
        service: ISagerNetService?,
    ): LoadedStats {
        // Returns the all-zero snapshot when disconnected, when the service has no service
        // binding, or when the session JSON is blank, fails to load, or fails to parse. No trend
        // bars are ever built for the session.
        val empty = LoadedStats(TrafficStatsDb.TrafficSummary(0, 0, 0, 0), emptyList(), emptyList())
        if (!DataStore.serviceState.connected || service == null) return empty
        val raw = runCatching { service.sessionTrafficStatsJson }.getOrNull().orEmpty()
        if (raw.isBlank()) return empty
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return empty
        val summaryJson = json.optJSONObject("summary")
        val summary = TrafficStatsDb.TrafficSummary(
            proxyRx = summaryJson?.optLong("proxyRx", 0) ?: 0L,
            proxyTx = summaryJson?.optLong("proxyTx", 0) ?: 0L,
            directRx = summaryJson?.optLong("directRx", 0) ?: 0L,
            directTx = summaryJson?.optLong("directTx", 0) ?: 0L,
        )
        val sessionDay = json.optString("day", TrafficStatsDb.formatDay())
        val rows = when (dimension) {
            // The session is shown as a single row dated with the session's day, or as no row when
            // it has no traffic.
            StatsDimension.DAILY -> {
                if (summary.totalAll <= 0) {
                    emptyList()
                } else {
                    listOf(
                        DisplayRow(
                            key = "session:$sessionDay",
                            title = getString(R.string.traffic_stats_period_session),
                            subtitle = sessionDay,
                            icon = null,
                            showIcon = false,
                            col1Bytes = summary.totalProxy,
                            col2Bytes = summary.totalDirect,
                            totalBytes = summary.totalAll,
                            primaryBarBytes = summary.totalProxy,
                            secondaryBarBytes = summary.totalDirect,
                            dimension = StatsDimension.DAILY,
                            proxyRx = summary.proxyRx,
                            proxyTx = summary.proxyTx,
                            directRx = summary.directRx,
                            directTx = summary.directTx,
                        )
                    )
                }
            }

            StatsDimension.PROFILE -> {
                // With no "profiles" array, the summary is still returned with an empty table.
                val arr = json.optJSONArray("profiles") ?: return LoadedStats(summary, emptyList(), emptyList())
                val out = mutableListOf<DisplayRow>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val rx = obj.optLong("rx", 0)
                    val tx = obj.optLong("tx", 0)
                    val total = rx + tx
                    // Entries with no bytes are skipped; a missing profileId gives the key
                    // "profile:0".
                    if (total <= 0) continue
                    val pid = obj.optLong("profileId", 0)
                    out.add(
                        DisplayRow(
                            key = "profile:$pid",
                            title = obj.optString("profileName", "")
                                .ifBlank { getString(R.string.traffic_stats_unknown_profile) },
                            subtitle = obj.optString("profileType", ""),
                            icon = null,
                            showIcon = false,
                            col1Bytes = rx,
                            col2Bytes = tx,
                            totalBytes = total,
                            primaryBarBytes = rx,
                            secondaryBarBytes = tx,
                            dimension = StatsDimension.PROFILE,
                            profileId = pid,
                            proxyRx = rx,
                            proxyTx = tx,
                            directRx = 0,
                            directTx = 0,
                        )
                    )
                }
                out
            }

            StatsDimension.APP -> {
                // With no "apps" array, the summary is still returned with an empty table.
                val arr = json.optJSONArray("apps") ?: return LoadedStats(summary, emptyList(), emptyList())
                val out = mutableListOf<DisplayRow>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val pRx = obj.optLong("proxyRx", 0)
                    val pTx = obj.optLong("proxyTx", 0)
                    val dRx = obj.optLong("directRx", 0)
                    val dTx = obj.optLong("directTx", 0)
                    val pB = pRx + pTx
                    val dB = dRx + dTx
                    if (pB + dB <= 0) continue
                    val appKey = obj.optString("appKey", "")
                    val packageName = obj.optString("packageName", "")
                    val uid = obj.optInt("uid", -1)
                    val visual = resolveAppVisual(appKey, packageName, uid)
                    out.add(
                        DisplayRow(
                            key = "app:$appKey",
                            title = visual.label,
                            subtitle = if (packageName.isNotBlank() && packageName != visual.label) packageName else "",
                            icon = visual.icon,
                            showIcon = true,
                            col1Bytes = pB,
                            col2Bytes = dB,
                            totalBytes = pB + dB,
                            primaryBarBytes = pB,
                            secondaryBarBytes = dB,
                            dimension = StatsDimension.APP,
                            packageName = packageName,
                            uid = uid,
                            proxyRx = pRx,
                            proxyTx = pTx,
                            directRx = dRx,
                            directTx = dTx,
                        )
                    )
                }
                out
            }
        }
        return LoadedStats(summary, rows, emptyList())
    }

    /**
     * Adds the pending summary to the row for pendingDay, creating the row when the day is absent.
     * It does nothing when pending is excluded, missing, has a blank day, or has no bytes.
     */
    private fun mergePendingInto(
        pendingSummary: JSONObject?,
        pendingDay: String,
        dailyMap: MutableMap<String, TrafficStatsDb.DailyRow>,
        includePending: Boolean,
    ) {
        if (!includePending || pendingSummary == null || pendingDay.isBlank()) return
        val proxyRx = pendingSummary.optLong("proxyRx", 0)
        val proxyTx = pendingSummary.optLong("proxyTx", 0)
        val directRx = pendingSummary.optLong("directRx", 0)
        val directTx = pendingSummary.optLong("directTx", 0)
        if (proxyRx + proxyTx + directRx + directTx <= 0) return
        val existingRow = dailyMap[pendingDay]
        dailyMap[pendingDay] = TrafficStatsDb.DailyRow(
            day = pendingDay,
            proxyRx = (existingRow?.proxyRx ?: 0) + proxyRx,
            proxyTx = (existingRow?.proxyTx ?: 0) + proxyTx,
            directRx = (existingRow?.directRx ?: 0) + directRx,
            directTx = (existingRow?.directTx ?: 0) + directTx,
        )
    }

    /**
     * The message lists the total, then per-dimension detail. DAILY and APP show proxy and direct
     * with their down and up parts, and the proxy share of the row total: 30 MB proxy of 40 MB
     * gives 75.0%. PROFILE shows down and up and the row total divided by the loaded summary's
     * proxy total. Percentages use Locale.US, so the decimal point is always '.'.
     */
    private fun showRowDetailDialog(row: DisplayRow) {
        val context = requireContext()
        val message = buildString {
            if (row.subtitle.isNotBlank()) {
                append(row.subtitle).append("\n\n")
            }
            append(getString(R.string.traffic_stats_summary_total))
            append(": ")
            append(Formatter.formatFileSize(context, row.totalBytes))
            append('\n')
            when (row.dimension) {
                StatsDimension.DAILY, StatsDimension.APP -> {
                    val proxyTotal = row.proxyRx + row.proxyTx
                    val directTotal = row.directRx + row.directTx
                    val sharePct = if (row.totalBytes > 0) proxyTotal * 100.0 / row.totalBytes else 0.0
                    append('\n').append(getString(R.string.live_graph_proxy)).append(": ")
                        .append(Formatter.formatFileSize(context, proxyTotal))
                        .append(" (↓ ").append(Formatter.formatFileSize(context, row.proxyRx))
                        .append("  ↑ ").append(Formatter.formatFileSize(context, row.proxyTx))
                        .append(")\n")
                    append(getString(R.string.live_graph_direct)).append(": ")
                        .append(Formatter.formatFileSize(context, directTotal))
                        .append(" (↓ ").append(Formatter.formatFileSize(context, row.directRx))
                        .append("  ↑ ").append(Formatter.formatFileSize(context, row.directTx))
                        .append(")\n")
                    append(getString(R.string.traffic_stats_detail_share)).append(": ")
                    append(String.format(Locale.US, "%.1f%%", sharePct))
                }

                StatsDimension.PROFILE -> {
                    val todayTotal = lastLoadedStats.summary.totalProxy
                    val sharePct = if (todayTotal > 0) row.totalBytes * 100.0 / todayTotal else 0.0
                    append("↓ ").append(getString(R.string.live_graph_down)).append(": ")
                        .append(Formatter.formatFileSize(context, row.proxyRx))
                    append("\n↑ ").append(getString(R.string.live_graph_up)).append(": ")
                        .append(Formatter.formatFileSize(context, row.proxyTx))
                    append('\n').append(getString(R.string.traffic_stats_detail_share)).append(": ")
                    append(String.format(Locale.US, "%.1f%%", sharePct))
                }
            }
        }
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(row.title)
            .setMessage(message)
        if (row.showIcon && row.icon != null) {
            builder.setIcon(row.icon)
        }
        // DAILY rows only get OK. PROFILE rows with a positive id can also clear that profile's
        // stats. APP rows may offer the connections search and the per-app settings screen, and
        // put OK on the negative button so the positive slot stays free for connections.
        when (row.dimension) {
            StatsDimension.DAILY -> {
                builder.setPositiveButton(android.R.string.ok, null)
            }

            StatsDimension.PROFILE -> {
                if (row.profileId > 0) {
                    builder.setNeutralButton(R.string.traffic_stats_action_clear_node) { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            // The profile is cleared on IO, then the table reloads without
                            // flushing.
                            withContext(Dispatchers.IO) { TrafficStatsDb.clearProfile(row.profileId) }
                            refreshStatsTable(false)
                        }
                    }
                }
                builder.setPositiveButton(android.R.string.ok, null)
            }

            StatsDimension.APP -> {
                // Searches by a usable package name, else by a positive uid. The connections
                // button needs a query, the connections monitor enabled and a connected service;
                // the per-app button needs a package name.
                val packageName = row.packageName.takeIf { it.isNotBlank() && !it.contains('/') }
                val searchQuery = packageName ?: if (row.uid > 0) row.uid.toString() else ""
                if (searchQuery.isNotBlank() &&
                    DataStore.enableConnectionsMonitor &&
                    DataStore.serviceState.connected
                ) {
                    builder.setPositiveButton(R.string.traffic_stats_action_connections) { _, _ ->
                        (activity as? MainActivity)?.openConnectionsWithSearch(searchQuery)
                    }
                }
                if (packageName != null) {
                    builder.setNeutralButton(R.string.traffic_stats_action_per_app) { _, _ ->
                        startActivity(
                            Intent(context, AppManagerActivity::class.java)
                                .putExtra("search_query", packageName)
                        )
                    }
                }
                builder.setNegativeButton(android.R.string.ok, null)
            }
        }
        builder.show()
    }

    /**
     * Only the positive button clears the whole database, on IO, then reloads the table.
     */
    private fun confirmClearStats() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.traffic_stats_clear_title)
            .setMessage(R.string.traffic_stats_clear_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { TrafficStatsDb.clearAll() }
                    refreshStatsTable(false)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * At 500 ms per poll, STALE_MS of 3 000 ms allows six missed polls before tags turn to dashes,
     * and 10 ticks space table refreshes about 5 s apart.
     */
    companion object {
        private const val POLL_MS = 500L
        private const val STALE_MS = 3_000L
        private const val STATS_REFRESH_TICKS = 10
        /**
         * Windows of 1, 2, 5 and 10 minutes, with ticks dividing them into 4, 4, 5 and 5 parts.
         * Each entry's button id links the range toggle group to its index.
         */
        private val RANGES = arrayOf(
            Range(60, 15, R.id.live_range_1m),
            Range(120, 30, R.id.live_range_2m),
            Range(300, 60, R.id.live_range_5m),
            Range(600, 120, R.id.live_range_10m),
        )
        /**
         * Keys of the two traffic rows; they are stored in DataStore as hidden row keys.
         */
        private const val ROW_PROXY = "proxy"
        private const val ROW_DIRECT = "direct"
        /**
         * Column keys used in hiddenColumns and in the traffic chart's column setup.
         */
        private const val COLUMN_DOWN = "d"
        private const val COLUMN_UP = "u"
        /**
         * Rows shown before the table is expanded.
         */
        private const val COLLAPSED_ROW_LIMIT = 15

        @JvmStatic
        fun clickAction0(fragment: LiveGraphsFragment, view: View) = fragment.toggleColumn(COLUMN_DOWN)

        @JvmStatic
        fun clickAction1(fragment: LiveGraphsFragment, view: View) = fragment.toggleColumn(COLUMN_UP)

        /**
         * Navigates to the connections screen only when the connections monitor is enabled;
         * otherwise the tap does nothing.
         */
        @JvmStatic
        fun clickAction2(fragment: LiveGraphsFragment, view: View) {
            if (DataStore.enableConnectionsMonitor) {
                (fragment.activity as? MainActivity)?.displayFragmentWithId(R.id.nav_connections)
            }
        }

        @JvmStatic
        fun clickAction3(fragment: LiveGraphsFragment, view: View) = fragment.confirmClearStats()

        @JvmStatic
        fun clickAction4(fragment: LiveGraphsFragment, view: View) = fragment.onSortHeaderClicked(SortField.COL1)

        @JvmStatic
        fun clickAction5(fragment: LiveGraphsFragment, view: View) = fragment.onSortHeaderClicked(SortField.COL2)

        @JvmStatic
        fun clickAction6(fragment: LiveGraphsFragment, view: View) = fragment.onSortHeaderClicked(SortField.TOTAL)

        /** Redraws from the stored snapshot; no reload is needed to expand or collapse. */
        @JvmStatic
        fun clickAction7(fragment: LiveGraphsFragment, view: View) = with(fragment) {
            statsExpanded = !statsExpanded
            renderStatsRows(lastLoadedStats)
        }

        /** The range toggle group. */
        @JvmStatic
        fun toggleAction0(fragment: LiveGraphsFragment, group: MaterialButtonToggleGroup, buttonId: Int, checked: Boolean) = with(fragment) {
            if (checked) {
                // Only checked events matter. An unknown id (index -1) or the range already in
                // effect is ignored.
                val index = RANGES.indexOfFirst { it.button == buttonId }
                if (index >= 0 && index != range) {
                    range = index
                    DataStore.liveGraphRange = index
                    applyState()
                }
            }
        }

        /**
         * Changing the dimension changes what the two numeric columns mean, so sorting is reset
         * to TOTAL descending and stored before the headers are redrawn and the table reloaded.
         */
        @JvmStatic
        fun toggleAction1(fragment: LiveGraphsFragment, group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean): Unit = with(fragment) {
            if (!isChecked) return
            val dim = when (checkedId) {
                R.id.btn_dim_daily -> StatsDimension.DAILY
                R.id.btn_dim_profile -> StatsDimension.PROFILE
                R.id.btn_dim_app -> StatsDimension.APP
                else -> StatsDimension.DAILY
            }
            if (dim != statsDimension) {
                statsDimension = dim
                DataStore.trafficStatsDimension = statsDimension.ordinal
                statsExpanded = false
                sortField = SortField.TOTAL
                sortDescending = true
                DataStore.trafficStatsSortField = sortField.ordinal
                DataStore.trafficStatsSortDesc = sortDescending
                updateTableHeaders()
                viewLifecycleOwner.lifecycleScope.launch { refreshStatsTable(false) }
            }
        }

    }

}
