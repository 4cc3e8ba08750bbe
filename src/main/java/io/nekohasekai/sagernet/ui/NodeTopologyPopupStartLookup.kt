/*
 * Starts the popup's lookups as one parent coroutine with two children that run at the same time:
 * one looks up the device address, and the other probes the exit and resolves the entry. Both get
 * the same Ref holders and render targets, so each can redraw the shared rows with whatever the
 * other has filled in so far.
 */
package io.nekohasekai.sagernet.ui

import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Address
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Configuration
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ConnectionState
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.MeasuredExit
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultRow
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultValue
import io.nekohasekai.sagernet.utils.ConnectionIpGeo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns the parent Job, so cancelling it cancels both children, and the parent completes only
 * after both finish. Neither child waits for the other, so their renders can happen in either
 * order, and the state in the shared holders depends on which finishes first.
 */
internal fun CoroutineScope.startLookup(
    start: ConnectionState,
    deviceIp: Ref.ObjectRef<String?>,
    deviceTime: Ref.LongRef,
    devicePending: Ref.BooleanRef,
    deviceRequest: String,
    activity: MainActivity,
    exit: Ref.ObjectRef<MeasuredExit?>,
    configuration: Ref.ObjectRef<Configuration?>,
    configurationLoaded: Ref.BooleanRef,
    queryJob: Ref.ObjectRef<Job?>,
    progressRow: LinearLayout,
    progressText: TextView,
    geoPending: Ref.BooleanRef,
    entryRow: ResultRow,
    candidates: Ref.ObjectRef<List<Address>>,
    geo: Ref.ObjectRef<Map<String, ConnectionIpGeo>>,
    nodePending: Ref.BooleanRef,
    exitStatus: Ref.IntRef,
    exitRow: ResultRow,
    deviceRow: ResultRow,
    copy: AppCompatButton,
    renderedRows: Map<ResultRow, List<ResultValue>>,
    secondaryText: Int,
    primaryText: Int,
    probeExit: Boolean,
    config: Configuration?,
    liveService: ISagerNetService?,
    profileId: Long,
    exitRequest: String,
    dnsRequest: String
) = launch {
    launch {
        deviceLookup(
            start, deviceIp, deviceTime, devicePending, deviceRequest,
            activity, exit, configuration, configurationLoaded, queryJob,
            progressRow, progressText, geoPending, entryRow, candidates, geo,
            nodePending, exitStatus, exitRow, deviceRow, copy,
            renderedRows, secondaryText, primaryText
        )
    }
    // The probe child checks the start state after each IO call and drops its results if the
    // connection has changed since the lookup began.
    launch {
        probeLookup(
            probeExit, start, exit, exitStatus, config, candidates, nodePending,
            liveService, profileId, exitRequest, activity, configuration, deviceIp,
            configurationLoaded, queryJob, progressRow, progressText, geoPending,
            entryRow, geo, exitRow, deviceRow, deviceTime, devicePending, copy,
            renderedRows, secondaryText, primaryText, dnsRequest
        )
    }
}
