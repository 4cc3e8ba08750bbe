/*
 * Re-sorts live test results on a 500 ms cycle, pushing the dialog's order snapshot into the
 * visible group adapter. It stops when nothing is pending, the view is gone, or the tab shows an
 * unrelated group.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.scheduleSortLoop(
    dialog: ConfigurationFragment.TestDialog,
    fragment: ConfigurationFragment
) {
    if (!dialog.resultsChanged || !isActive) return

    delay(500L)
    while (true) {
        val groupFragment = fragment.currentGroupFragment ?: return
        if (!groupFragment.isAdded) return
        if (groupFragment.view == null) return
        // Goes on only for the dialog's own group, the all-groups tab, or a dialog groupId of -2.
        if (groupFragment.proxyGroup.id != dialog.groupId
            && !groupFragment.isAllGroupsTab
            && dialog.groupId != -2L
        ) return

        val adapter = groupFragment.adapter ?: return
        if (!adapter.usesDelayOrder()) return

        if (groupFragment.canReorderAfterTest()) {
            // The flag is cleared before applying so that results arriving in the meantime set it
            // again. A failed apply restores it for another pass.
            dialog.resultsChanged = false
            val snapshot = dialog.order.snapshot()
            if (!adapter.applyLiveOrder(snapshot)) dialog.resultsChanged = true
        }

        if (!dialog.resultsChanged || !isActive) break
        delay(500L)
    }
}
