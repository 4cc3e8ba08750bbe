/*
 * Fetches the speed-test server directory as JSON from the request's service or from Libcore,
 * parses it, then switches to the main dispatcher to update the picker sheet. The parsed servers,
 * the status and the normalized query go into shared Ref holders that renderServerList reads. A
 * result is dropped when the dialog has closed or a newer fetch has raised fetchSeq past seq.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.SpeedTestServerModel
import io.nekohasekai.sagernet.utils.ToolboxModels

import kotlin.jvm.internal.Ref

import libcore.Libcore

import org.json.JSONObject

internal suspend fun ToolboxSpeedTestActivity.loadServerPicker(
    request: ToolboxSpeedTestActivity.DirectoryRequest,
    paramsJson: String,
    dialog: BottomSheetDialog,
    seq: Int,
    fetchSeq: Ref.IntRef,
    useProxy: Boolean,
    activity: ToolboxSpeedTestActivity,
    listRequest: Ref.ObjectRef<ToolboxSpeedTestActivity.DirectoryRequest?>,
    isFetching: Ref.BooleanRef,
    progress: ProgressBar,
    directorySummary: TextView,
    query: String,
    allServers: Ref.ObjectRef<List<SpeedTestServerModel>>,
    listStatus: Ref.ObjectRef<String>,
    completedQuery: Ref.ObjectRef<String?>,
    searchInput: EditText,
    listLayout: LinearLayout,
    textSec: Int,
    primary: Int,
    fetchServers: Ref.ObjectRef<Ref.IntRef?>,
) {
    // Any failure gives an empty string, which JSONObject rejects, so response becomes null.
    val raw = runCatching {
        val service = request.service
        if (service != null) {
            service.listActiveToolboxSpeedTestServersJson(paramsJson)
        } else {
            Libcore.listToolboxSpeedTestServers(paramsJson)
        }
    }.getOrDefault("")
    val response = runCatching { JSONObject(raw) }.getOrNull()
    // With no response or no servers array, the parser gets an empty string and status falls back
    // to unavailable.
    val servers = ToolboxModels.parseSpeedTestServers(response?.optJSONArray("servers")?.toString() ?: "")
    val status = response?.optString("status", "unavailable") ?: "unavailable"
    onMainDispatcher {
        // Ignore results for a closed dialog or a superseded fetch.
        if (!dialog.isShowing || seq != fetchSeq.element) return@onMainDispatcher
        // The proxy mode changed during the fetch, so the list no longer fits and the sheet is
        // closed instead of updated.
        if (useProxy != activity.usesProxy()) {
            dialog.dismiss()
            return@onMainDispatcher
        }
        // These are cleared before rendering so that later clicks see the fetch as finished.
        listRequest.element = null
        isFetching.element = false
        progress.visibility = View.GONE
        // With an empty list, the summary keeps its previous text and visibility.
        if (servers.isNotEmpty()) {
            val mode = getString(
                when {
                    activity.mainlandDirect(useProxy) -> R.string.toolbox_speed_region_mainland
                    !useProxy && activity.directRegion == ToolboxSpeedTestActivity.DirectRegion.AUTO -> R.string.toolbox_speed_region_auto
                    else -> R.string.toolbox_speed_region_global
                },
            )
            // When a field is missing, the parsed size stands in: 12 servers with neither field
            // show 12 and 12.
            val count = response?.optInt("count", servers.size) ?: servers.size
            val usable = response?.optInt("usable", servers.size) ?: servers.size
            directorySummary.text = if (status == "nearby") {
                getString(R.string.toolbox_speed_search_nearby, query.trim(), usable)
            } else {
                getString(R.string.toolbox_speed_directory_count, mode, count, usable)
            }
            directorySummary.visibility = View.VISIBLE
        }
        allServers.element = servers
        listStatus.element = status
        // Stored trimmed and lowercased, so " Tokyo " is kept as "tokyo".
        completedQuery.element = query.trim().lowercase()
        // Uses the search box's current text, which may differ from query if the user typed during
        // the fetch.
        renderServerList(
            listLayout, activity, useProxy, completedQuery, allServers, isFetching,
            dialog, listStatus, textSec, primary, fetchServers,
            searchInput, searchInput.text?.toString().orEmpty(),
        )
    }
}
