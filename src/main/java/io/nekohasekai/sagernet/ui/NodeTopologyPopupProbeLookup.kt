/*
 * Fills in the exit and entry results of the node topology popup. It can first ask the service for
 * a measured exit and parse the JSON reply into shared Ref holders. If no entry was measured, it
 * then resolves the configured entry host by DNS. Each finished step redraws the popup through
 * renderResults, and a changed connection state stops the rest.
 */
package io.nekohasekai.sagernet.ui

import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Address
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Configuration
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ConnectionState
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.MeasuredExit
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.probeState
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultRow
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultValue
import io.nekohasekai.sagernet.utils.ConnectionIpGeo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Results go into the Ref holders rather than a return value. An early return after an IO call
 * leaves nodePending true.
 */
internal suspend fun probeLookup(
    probeExit: Boolean,
    start: ConnectionState,
    exit: Ref.ObjectRef<MeasuredExit?>,
    exitStatus: Ref.IntRef,
    config: Configuration?,
    candidates: Ref.ObjectRef<List<Address>>,
    nodePending: Ref.BooleanRef,
    liveService: ISagerNetService?,
    profileId: Long,
    exitRequest: String,
    activity: MainActivity,
    configuration: Ref.ObjectRef<Configuration?>,
    deviceIp: Ref.ObjectRef<String?>,
    configurationLoaded: Ref.BooleanRef,
    queryJob: Ref.ObjectRef<Job?>,
    progressRow: LinearLayout,
    progressText: TextView,
    geoPending: Ref.BooleanRef,
    entryRow: ResultRow,
    geo: Ref.ObjectRef<Map<String, ConnectionIpGeo>>,
    exitRow: ResultRow,
    deviceRow: ResultRow,
    deviceTime: Ref.LongRef,
    devicePending: Ref.BooleanRef,
    copy: AppCompatButton,
    renderedRows: Map<ResultRow, List<ResultValue>>,
    secondaryText: Int,
    primaryText: Int,
    dnsRequest: String
) {
    if (probeExit) {
        val answer = withContext(Dispatchers.IO) { probeExitAnswer(liveService, profileId, exitRequest) }
        // Results are dropped once the connection state has changed
        if (probeState(activity) != start) return
        // A non-JSON answer, such as one of the keywords below, leaves document null, so
        // exit.element is set to null.
        val document = runCatching { JSONObject(answer) }.getOrNull()
        val resolvedExit = document?.optString("ip").orEmpty()
            .takeIf(String::isIpAddress)?.let { Address(it) }
        val resolvedEntry = document?.optString("entry-ip").orEmpty()
            .takeIf(String::isIpAddress)?.let {
                // A missing entry-port makes optInt give 0, so the entry address then carries port
                // 0.
                Address(it, document?.optInt("entry-port") ?: 0)
            }
        exit.element = resolvedExit?.let {
            MeasuredExit(it, resolvedEntry, System.currentTimeMillis(), liveService == null)
        }
        // This is set on every answer; anything but the three keywords, including a JSON reply,
        // maps to the failed string.
        exitStatus.element = when (answer) {
            "unavailable" -> R.string.node_topology_exit_no_exact_route
            "busy" -> R.string.node_topology_exit_busy
            "inactive" -> R.string.node_topology_exit_connect_first
            else -> R.string.node_topology_exit_failed
        }
        // Renders here so the exit shows before the DNS step runs.
        renderResults(
            exit, configuration, deviceIp, configurationLoaded, queryJob,
            progressRow, progressText, geoPending, entryRow, candidates, geo,
            nodePending, activity, exitStatus, exitRow, deviceRow,
            deviceTime, devicePending, copy, renderedRows, secondaryText, primaryText
        )
    }

    val entry = config?.entry
    // When probeExit is false, exit keeps its earlier value, so a stored entry still skips DNS.
    if (exit.element?.entry == null && entry != null) {
        candidates.element = withContext(Dispatchers.IO) { dnsAddresses(entry, dnsRequest) }
            .also {
                // This non-local return leaves probeLookup entirely, so a stale DNS result is
                // never stored.
                if (probeState(activity) != start) return
            }
            .map { Address(it, entry.port) }
    }
    // This is cleared whether or not DNS ran, before the final render.
    nodePending.element = false
    renderResults(
        exit, configuration, deviceIp, configurationLoaded, queryJob,
        progressRow, progressText, geoPending, entryRow, candidates, geo,
        nodePending, activity, exitStatus, exitRow, deviceRow,
        deviceTime, devicePending, copy, renderedRows, secondaryText, primaryText
    )
}
