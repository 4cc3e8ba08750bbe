/*
 * Applies a multi-selection from the profile picker on the main thread. The warning dialog does
 * not block, so the list is replaced and every view is refreshed at once, whether or not the
 * dialog is showing.
 */
package io.nekohasekai.sagernet.ui.profile

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Replaces `proxyList` with the allowed profiles of a multi-selection and refreshes the views,
 * warning first if any selected profile was rejected as a circular reference.
 */
internal fun BalancerSettingsActivity.applyNewProxyList(
    circularFound: Boolean,
    newProxyList: ArrayList<ProxyEntity>,
) {
    if (circularFound) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.circular_reference)
            .setMessage(R.string.circular_reference_sum)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
    proxyList.clear()
    proxyList.addAll(newProxyList)
    // Protocol sync runs only after proxyList holds the new entries, so it sees the new selection.
    syncServerProtocol()
    // The auto-mixed-type sync is skipped when every pick was rejected or missing, but the node
    // list and summaries are still refreshed.
    if (proxyList.isNotEmpty()) {
        syncAutoMixedTypeFn?.invoke()
    }
    refreshNodeListFn?.invoke()
    refreshExplicitSummaryFn?.invoke()
    refreshMatchSummaryFn?.invoke(PreviewOverrides())
}
