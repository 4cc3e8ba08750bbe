/*
 * Rebuilds the topology card for one profile and starts the follow-up lookups. Loading runs on the
 * IO dispatcher. The result is then written into shared Ref holders, which the caller and the
 * startLookup and renderResults functions read and write as common state. Each hop becomes a row
 * with a HopRailView on the left and role and detail text on the right. Only after the
 * configuration and its loaded flag are stored are the lookup and result rendering started.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.Configuration
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultRow
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ResultValue
import io.nekohasekai.sagernet.utils.ConnectionIpGeo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Most parameters are Ref holders or views owned by the caller. Writes made here are seen by every
 * other holder of the same Ref, and labels added to strategyLabels are seen by every other user of
 * that map.
 */
internal class TopologyRefresh(
    private val configuration: Ref.ObjectRef<Configuration?>,
    private val configurationLoaded: Ref.BooleanRef,
    private val nodeName: TextView,
    private val configuredCard: LinearLayout,
    private val profileId: Long,
    private val activity: MainActivity,
    private val unnamed: String,
    private val secondaryText: Int,
    private val surface: Int,
    private val accentText: Int,
    private val primaryText: Int,
    private val strategyLabels: LinkedHashMap<Long, MutableList<TextView>>,
    private val lastProbeState: Ref.ObjectRef<NodeTopologyPopup.ConnectionState?>,
    private val exit: Ref.ObjectRef<NodeTopologyPopup.MeasuredExit?>,
    private val deviceIp: Ref.ObjectRef<String?>,
    private val candidates: Ref.ObjectRef<List<NodeTopologyPopup.Address>>,
    private val geo: Ref.ObjectRef<Map<String, ConnectionIpGeo>>,
    private val nodePending: Ref.BooleanRef,
    private val devicePending: Ref.BooleanRef,
    private val geoPending: Ref.BooleanRef,
    private val exitStatus: Ref.IntRef,
    private val cancelNative: Ref.ObjectRef<(() -> Unit)?>,
    private val queryJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val deviceTime: Ref.LongRef,
    private val progressRow: LinearLayout,
    private val progressText: TextView,
    private val entryRow: ResultRow,
    private val exitRow: ResultRow,
    private val deviceRow: ResultRow,
    private val copy: AppCompatButton,
    private val renderedRows: Map<ResultRow, List<ResultValue>>,
) {
    // Everything after the IO load touches views, so this must be invoked from a coroutine running
    // on the main thread.
    suspend operator fun invoke() {
        // The database reads in load run off the main thread; a null result means the
        // configuration is unavailable.
        configuration.element = withContext(Dispatchers.IO) { ConfigurationLoader(profileId, activity, unnamed).load() }
        // Set even when load returned null, which separates loaded-but-unavailable from
        // not-yet-loaded.
        configurationLoaded.element = true
        nodeName.text = configuration.element?.let { activity.getString(R.string.node_topology_profile, it.name) }
        // The profile title is hidden when there is no configuration.
        nodeName.isVisible = configuration.element != null
        val hops = configuration.element?.hops
        // Old rows are cleared so that a repeated invoke rebuilds the card rather than appending
        // to it.
        configuredCard.removeAllViews()
        strategyLabels.clear()
        if (hops == null) {
            // With no configuration, one explanatory paragraph replaces all hop rows.
            paragraph(activity, secondaryText, configuredCard, R.string.node_topology_config_unavailable)
        } else {
            hops.forEachIndexed { _, hop ->
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, dp(activity, 2), 0, dp(activity, 2))
                }
                // Each rail receives the full hops list so it can tell by identity whether its hop
                // is first or last and skip that segment.
                val rail = HopRailView(activity, hop, hops, surface, accentText).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                row.setPadding(0, 0, 0, 0)
                // The rail is a fixed 19dp wide and matches the row height, so its line spans the
                // whole row.
                row.addView(
                    rail,
                    LinearLayout.LayoutParams(dp(activity, 19), LinearLayout.LayoutParams.MATCH_PARENT),
                )
                val text = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(activity, 4), dp(activity, 2), 0, dp(activity, 5))
                }
                // Zero width with weight 1 gives the text column all remaining row width.
                row.addView(
                    text,
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ),
                )
                // The device row has no detail, so its role is the main line at 13sp in primary
                // colour; other roles are a smaller 11sp accent caption above a bold 14sp detail.
                val role = paragraph(
                    activity,
                    secondaryText,
                    text,
                    0,
                    textSize = if (hop.detail == null) 13f else 11f,
                )
                role.text = hop.role
                role.setTextColor(if (hop.detail == null) primaryText else accentText)
                hop.detail?.let { detail ->
                    val label = paragraph(activity, secondaryText, text, 0, textSize = 14f)
                    label.text = detail
                    label.setTextColor(primaryText)
                    label.setTypeface(label.typeface, Typeface.BOLD)
                    // Labels are grouped by strategy id, because several hops can point at the
                    // same strategy and all of them must be updated.
                    hop.strategyId?.let { strategyId ->
                        strategyLabels.getOrPut(strategyId) { mutableListOf() } += label
                    }
                }
                configuredCard.addView(row)
            }
        }
        // Both calls run after configuration and configurationLoaded are set, so they see the
        // loaded result through the shared refs.
        startLookup(
            configurationLoaded = configurationLoaded,
            activity = activity,
            lastProbeState = lastProbeState,
            exit = exit,
            deviceIp = deviceIp,
            candidates = candidates,
            geo = geo,
            nodePending = nodePending,
            devicePending = devicePending,
            geoPending = geoPending,
            configuration = configuration,
            exitStatus = exitStatus,
            cancelNative = cancelNative,
            queryJob = queryJob,
            scope = scope,
            profileId = profileId,
            deviceTime = deviceTime,
            progressRow = progressRow,
            progressText = progressText,
            entryRow = entryRow,
            exitRow = exitRow,
            deviceRow = deviceRow,
            copy = copy,
            renderedRows = renderedRows,
            secondaryText = secondaryText,
            primaryText = primaryText,
        )
        renderResults(
            exit = exit,
            configuration = configuration,
            deviceIp = deviceIp,
            configurationLoaded = configurationLoaded,
            queryJob = queryJob,
            progressRow = progressRow,
            progressText = progressText,
            geoPending = geoPending,
            entryRow = entryRow,
            candidates = candidates,
            geo = geo,
            nodePending = nodePending,
            activity = activity,
            exitStatus = exitStatus,
            exitRow = exitRow,
            deviceRow = deviceRow,
            deviceTime = deviceTime,
            devicePending = devicePending,
            copy = copy,
            renderedRows = renderedRows,
            secondaryText = secondaryText,
            primaryText = primaryText,
        )
    }
}
