/*
 * Turns the service's JSON connection snapshot for one profile into a LiveDisplay of route rows,
 * totals and per-strategy text. The Ref holders are shared with the caller and act as a cache
 * across calls. They are written only after a full successful parse, so a blank or failed fetch
 * keeps the previous cache. Profile names come from the proxy database and are memoized for each
 * parse.
 */
package io.nekohasekai.sagernet.ui

import android.os.SystemClock
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.LiveDisplay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NodeTopologyPopupLive(
    private val binder: ISagerNetService,
    private val profileId: Long,
    private val strategyIds: LongArray,
    private val lastPayload: Ref.ObjectRef<String>,
    private val lastParseAt: Ref.LongRef,
    private val lastParsed: Ref.ObjectRef<LiveDisplay?>,
    private val unavailable: String,
    private val unnamed: String,
    private val activity: MainActivity
) {

    /**
     * Any exception from the binder, JSON parsing or database lookup yields null instead of
     * propagating.
     */
    internal operator fun invoke(): LiveDisplay? = try {
        val json = binder.getNodeTopologyConnectionsJson(profileId, strategyIds)
        if (json.isNullOrBlank()) {
            null
        } else if (json == lastPayload.element && SystemClock.elapsedRealtime() - lastParseAt.element < 15_000) {
            // Unchanged payload parsed recently: reuse the cached result
            lastParsed.element
        } else {
            val root = JSONObject(json)
            val names = HashMap<Long, String>()
            // Unknown profiles resolve to the "unavailable" text, nameless ones to the "unnamed" text
            fun name(id: Long) = if (id <= 0) {
                unavailable
            } else names.getOrPut(id) {
                SagerDatabase.proxyDao.getById(id)?.let {
                    NodeTopologyPopup.topologyName(it).takeIf(String::isNotBlank) ?: unnamed
                } ?: unavailable
            }
            val rowsArray = root.getJSONArray("rows")
            val routeRows = ArrayList<Pair<String, Int>>()
            for (i in 0 until rowsArray.length()) {
                val row = rowsArray.optJSONObject(i) ?: continue
                val ids = row.optJSONArray("ids") ?: continue
                val count = row.optInt("count")
                // Rows that lack an ids array or have a non-positive count are dropped.
                if (count <= 0) continue

                // For example, ids [7, 0] become profile 7's name, a middle dot, then the
                // unavailable text. An empty ids array shows the unavailable text alone.
                val routeText = (0 until ids.length())
                    .map { index ->
                        name(ids.optLong(index))
                    }
                    .ifEmpty { listOf(unavailable) }
                    .joinToString(" · ")
                routeRows += routeText to count
            }
            val strategiesJson = root.optJSONObject("strategies")
            // Follows the order of strategyIds and skips ids missing from the payload, whose
            // strategies object is keyed by the decimal id string.
            val strategies = strategyIds.asSequence().mapNotNull { groupId ->
                val strategy = strategiesJson?.optJSONObject(groupId.toString()) ?: return@mapNotNull null
                val members = strategy.getJSONArray("members")
                val memberNames = ArrayList<String>()
                for (memberIndex in 0 until members.length()) {
                    val member = members.optJSONObject(memberIndex) ?: continue
                    val memberName = name(member.optLong("id"))
                    // Members that resolve to the unavailable text are left out of the count list.
                    if (memberName != unavailable) {
                        memberNames += activity.getString(
                            R.string.node_topology_route_count,
                            memberName,
                            member.optInt("count")
                        )
                    }
                }
                val unknown = strategy.optInt("unknown")
                val selected = name(strategy.optLong("chosen"))
                // Text priority is member counts plus any unknown count, else the chosen name,
                // else the unknown count, else the multi note, else unavailable. For example, no
                // named members, chosen id 0 and unknown 2 give just the unknown-count line.
                groupId to when {
                    memberNames.isNotEmpty() -> (memberNames + if (unknown > 0) {
                        listOf(activity.getString(R.string.node_topology_strategy_unknown_count, unknown))
                    } else emptyList()).joinToString("\n")
                    selected != unavailable -> buildString {
                        append(activity.getString(R.string.node_topology_strategy_selected, selected))
                        if (unknown > 0) append('\n').append(
                            activity.getString(R.string.node_topology_strategy_unknown_count, unknown)
                        )
                    }
                    unknown > 0 -> activity.getString(R.string.node_topology_strategy_unknown_count, unknown)
                    strategy.optBoolean("multi") -> activity.getString(R.string.node_topology_strategy_multi)
                    else -> activity.getString(R.string.node_topology_strategy_unavailable)
                }
            }.toMap()
            // The keys rows, members, total and hasTrafficData are required, and a missing one
            // throws, so the call returns null.
            LiveDisplay(
                routeRows,
                root.getInt("total"),
                root.getBoolean("hasTrafficData"),
                strategies
            ).also {
                lastPayload.element = json
                lastParsed.element = it
                lastParseAt.element = SystemClock.elapsedRealtime()
            }
        }
    } catch (e: Throwable) {
        null
    }
}
