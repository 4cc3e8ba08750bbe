/*
 * Polls the connection state every two seconds while the activity is at least STARTED. Any change
 * other than the monitor flag clears the caches and calls startLookup. While the details panel is
 * visible, it fetches live route counts and per-rule strategy text on the IO dispatcher. The Ref
 * holders are shared with the caller, so lookup results, pending flags and the cancel hook persist
 * between passes. Views are updated only when the state held steady across the query; otherwise
 * they fall back to the loading string.
 */
package io.nekohasekai.sagernet.ui

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ConnectionState
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.LiveDisplay
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultRow
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultValue
import io.nekohasekai.sagernet.utils.ConnectionIpGeo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Refreshes the observed routes and strategy labels while the activity is started. */
internal suspend fun collectTopology(
    activity: MainActivity,
    observed: TextView,
    lastProbeState: Ref.ObjectRef<ConnectionState?>,
    details: LinearLayout,
    strategyLabels: LinkedHashMap<Long, MutableList<TextView>>,
    configurationLoaded: Ref.BooleanRef,
    exit: Ref.ObjectRef<NodeTopologyPopup.MeasuredExit?>,
    deviceIp: Ref.ObjectRef<String?>,
    candidates: Ref.ObjectRef<List<NodeTopologyPopup.Address>>,
    geo: Ref.ObjectRef<Map<String, ConnectionIpGeo>>,
    nodePending: Ref.BooleanRef,
    devicePending: Ref.BooleanRef,
    geoPending: Ref.BooleanRef,
    configuration: Ref.ObjectRef<NodeTopologyPopup.Configuration?>,
    exitStatus: Ref.IntRef,
    cancelNative: Ref.ObjectRef<(() -> Unit)?>,
    queryJob: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    profileId: Long,
    deviceTime: Ref.LongRef,
    progress: LinearLayout,
    progressText: TextView,
    entry: ResultRow,
    exitRow: ResultRow,
    device: ResultRow,
    copy: AppCompatButton,
    rows: MutableMap<ResultRow, List<ResultValue>>,
    secondaryText: Int,
    primaryText: Int,
    unavailable: String,
    unnamed: String,
) = activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
    observed.setText(R.string.node_topology_loading)
    // These caches are handed to queryLiveDisplay and nulled whenever lookups restart, so results
    // tied to an older state are not carried over.
    val exitCache = Ref.ObjectRef<String>()
    val deviceCache = Ref.ObjectRef<LiveDisplay?>()
    val cacheTime = Ref.LongRef()
    // These record what was last rendered; setting lastState to null forces the next visible pass
    // to redraw.
    var lastState: ConnectionState? = null
    var lastObserved: LiveDisplay? = null
    while (isActive) {
        val state = NodeTopologyPopup.connectionState(activity)
        // Lookups restart on any change except the monitor flag.
        val resetKey = state.copy(monitored = false)
        // Both caches are cleared before startLookup, so a restarted lookup never reuses values
        // from the previous state.
        if (resetKey != lastProbeState.element) {
            exitCache.element = null
            deviceCache.element = null
            startLookup(
                configurationLoaded, activity, lastProbeState, exit, deviceIp, candidates,
                geo, nodePending, devicePending, geoPending, configuration, exitStatus,
                cancelNative, queryJob, scope, profileId, deviceTime, progress, progressText,
                entry, exitRow, device, copy, rows, secondaryText, primaryText,
            )
        }
        val display = if (details.isVisible) {
            // Only the first six rule ids in insertion order are sent as routes.
            val routes = strategyLabels.keys.take(6).toLongArray()
            val binder = state.binder
            when {
                // Skips the query when disconnected, when there is no binder, or when the monitor
                // is off and there are no rule labels to fill, leaving display null.
                !state.connected || binder == null || (!state.monitored && routes.isEmpty()) -> null
                else -> withContext(Dispatchers.IO) {
                    queryLiveDisplay(
                        binder, profileId, routes, exitCache, cacheTime, deviceCache,
                        unavailable, unnamed, activity,
                    )
                }
            }
        } else {
            // While the panel is hidden, it waits half a second and clears lastState, so the panel
            // redraws as soon as it is shown again.
            delay(500L)
            lastState = null
            continue
        }
        // The state is read again after the IO query, and results are applied only if it did not
        // change in the meantime.
        val currentState = NodeTopologyPopup.connectionState(activity)
        // Redraws when the display or state differs from the last render, or when the text still
        // shows loading, as on the first pass.
        if (details.isVisible && currentState == state &&
            (lastObserved != display || lastState != state ||
                observed.text == activity.getString(R.string.node_topology_loading))
        ) {
            strategyLabels.forEach { (ruleId, labels) ->
                val strategy = display?.strategies?.get(ruleId)
                    ?: activity.getString(
                        if (state.connected) {
                            R.string.node_topology_strategy_unavailable
                        } else {
                            R.string.node_topology_not_connected
                        },
                    )
                // Skips setting text that already matches.
                labels.forEach { if (it.text.toString() != strategy) it.text = strategy }
            }
            // Order matters: not connected wins over monitor off, which wins over an unreadable or
            // missing display.
            val text = when {
                !state.connected -> activity.getString(R.string.node_topology_not_connected)
                !state.monitored -> activity.getString(R.string.node_topology_monitor_off)
                display == null || !display.hasTrafficData -> activity.getString(R.string.node_topology_read_unavailable)
                display.total == 0 -> activity.getString(R.string.node_topology_no_connection)
                else -> buildString {
                    append(activity.getString(R.string.node_topology_active_total, display.total))
                    append('\n')
                    append(activity.getString(R.string.node_topology_observed_note))
                    append('\n')
                    display.rows.forEachIndexed { i, route ->
                        if (i > 0) append('\n')
                        append(
                            activity.getString(
                                R.string.node_topology_route_count, route.first, route.second,
                            ),
                        )
                    }
                    // For example, total 10 with rows (a, 4) and (b, 3) gives omitted 3, so a
                    // routes-omitted line is added.
                    val omitted = display.total - display.rows.sumOf { it.second }
                    if (omitted > 0) {
                        append('\n')
                        append(activity.getString(R.string.node_topology_routes_omitted, omitted))
                    }
                }
            }
            observed.text = text
            lastObserved = display
            lastState = state
        } else if (currentState != state) {
            // The state changed during the query, so every view goes back to loading and lastState
            // is cleared to force a redraw next pass.
            observed.setText(R.string.node_topology_loading)
            strategyLabels.values.flatten().forEach { it.setText(R.string.node_topology_loading) }
            lastState = null
        }
        // Sets the two-second poll interval while the panel is visible.
        delay(2000L)
    }
}
