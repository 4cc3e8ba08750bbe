/*
 * Runs the popup's background lookups: a device IP probe whose result is written into shared Ref
 * holders before the results are rendered again, resolution of an entry host to IP candidates, and
 * an exit probe through the running service or an isolated path. Failures become empty, null or
 * "failed" results rather than exceptions.
 */
package io.nekohasekai.sagernet.ui

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.utils.ConnectionIpGeo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import libcore.Libcore
import org.json.JSONArray
import kotlin.jvm.internal.Ref

internal suspend fun deviceLookup(
    start: NodeTopologyPopup.ConnectionState,
    deviceIp: Ref.ObjectRef<String?>,
    deviceTime: Ref.LongRef,
    devicePending: Ref.BooleanRef,
    deviceRequest: String,
    activity: MainActivity,
    exit: Ref.ObjectRef<NodeTopologyPopup.MeasuredExit?>,
    configuration: Ref.ObjectRef<NodeTopologyPopup.Configuration?>,
    configurationLoaded: Ref.BooleanRef,
    queryJob: Ref.ObjectRef<Job?>,
    progressRow: LinearLayout,
    progressText: TextView,
    geoPending: Ref.BooleanRef,
    entryRow: NodeTopologyPopup.ResultRow,
    candidates: Ref.ObjectRef<List<NodeTopologyPopup.Address>>,
    geo: Ref.ObjectRef<Map<String, ConnectionIpGeo>>,
    nodePending: Ref.BooleanRef,
    exitStatus: Ref.IntRef,
    exitRow: NodeTopologyPopup.ResultRow,
    deviceRow: NodeTopologyPopup.ResultRow,
    copy: AppCompatButton,
    renderedRows: Map<NodeTopologyPopup.ResultRow, List<NodeTopologyPopup.ResultValue>>,
    secondaryText: Int,
    primaryText: Int,
) {
    // Runs on Dispatchers.IO; any exception becomes an empty string, which fails the IP check and
    // leaves deviceIp null.
    val probe = withContext(Dispatchers.IO) {
        runCatching { Libcore.probeTopologyDeviceIP(deviceRequest) }.getOrDefault("")
    }
    // Drop the result if the connection changed while probing.
    if (NodeTopologyPopup.probeState(activity) != start) return
    // Only a string that passes isIpAddress is wrapped; anything else clears the previous address.
    deviceIp.element = probe.takeIf { it.isIpAddress() }
    // The timestamp and pending flag are set before renderResults, so the render sees a finished
    // probe.
    deviceTime.element = System.currentTimeMillis()
    devicePending.element = false
    renderResults(exit, configuration, deviceIp, configurationLoaded, queryJob, progressRow, progressText, geoPending, entryRow, candidates, geo, nodePending, activity, exitStatus, exitRow, deviceRow, deviceTime, devicePending, copy, renderedRows, secondaryText, primaryText)
}

internal fun dnsAddresses(
    configured: NodeTopologyPopup.ConfiguredEntry,
    dnsRequest: String,
): List<String> {
    return if (configured.host.isIpAddress()) {
        listOf(configured.host)
    } else {
        runCatching {
            val array = JSONArray(Libcore.resolveTopologyEntryCandidates(dnsRequest, configured.host))
            (0 until array.length()).map { array.optString(it) }.filter { it.isIpAddress() }.distinct()
        }.getOrDefault(emptyList())
    }
}

internal suspend fun probeExitAnswer(
    liveService: ISagerNetService?,
    profileId: Long,
    exitRequest: String,
): String {
    // With a live service, an exception from its call becomes the literal "failed"; with none,
    // probeIsolatedExit handles the request.
    return if (liveService != null) {
        runCatching { liveService.probeNodeTopologyJson(profileId, exitRequest) }.getOrDefault("failed")
    } else {
        NodeTopologyPopup.probeIsolatedExit(profileId, exitRequest)
    }
}
