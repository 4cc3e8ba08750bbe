/*
 * Handles each edit of the server search field: it drops any in-flight directory request, advances
 * the shared fetchSeq counter, shows the progress bar and re-renders the list at once with the
 * typed text, then schedules a delayed fetch. All state lives in Ref holders shared with the
 * dialog's other code, so every write here is visible to it.
 */
package io.nekohasekai.sagernet.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private class ServerSearchTextWatcher(
    private val listRequest: Ref.ObjectRef<ToolboxSpeedTestActivity.DirectoryRequest?>,
    private val fetchSeq: Ref.IntRef,
    private val directorySummary: TextView,
    private val isFetching: Ref.BooleanRef,
    private val progress: ProgressBar,
    private val searchDelay: Ref.ObjectRef<Job?>,
    private val listLayout: LinearLayout,
    private val activity: ToolboxSpeedTestActivity,
    private val useProxy: Boolean,
    private val completedQuery: Ref.ObjectRef<String?>,
    private val allServers: Ref.ObjectRef<List<ToolboxSpeedTestActivity.DirectoryServer>>,
    private val dialog: BottomSheetDialog,
    private val listStatus: Ref.ObjectRef<TextView?>,
    private val textSec: Int,
    private val primary: Int,
    private val fetchServers: Ref.ObjectRef<((String) -> Unit)?>,
    private val searchInput: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(s: Editable?) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence becomes an empty query.
        val query = s?.toString().orEmpty()
        listRequest.element?.cancel()
        listRequest.element = null
        // The pending request is cancelled and cleared first, then fetchSeq advances once per
        // keystroke.
        fetchSeq.element += 1
        // Hide the stale directory summary while the list reloads.
        directorySummary.visibility = View.GONE
        // Set before rendering, so renderServerList is handed the in-progress flag.
        isFetching.element = true
        progress.visibility = View.VISIBLE
        renderServerList(
            listLayout = listLayout,
            activity = activity,
            useProxy = useProxy,
            completedQuery = completedQuery,
            allServers = allServers,
            isFetching = isFetching,
            dialog = dialog,
            listStatus = listStatus,
            textSec = textSec,
            primary = primary,
            fetchServers = fetchServers,
            searchInput = searchInput,
            displayQuery = query,
        )
        // Each keystroke cancels the previous delay, so typing "a" then "ab" quickly fetches only
        // "ab".
        searchDelay.element?.cancel()
        // Debounce: fetch only after typing pauses for 400 ms.
        searchDelay.element = runOnMainDispatcher {
            delay(400)
            searchDelay.element = null
            // Skipped if the dialog was dismissed during the wait; fetchServers must be set before
            // any typing, or the non-null assertion throws.
            if (dialog.isShowing) fetchServers.element!!.invoke(query)
        }
    }
}
