/*
 * Copies a fetched snapshot into the fragment's state and redraws the tabs, totals and filtered
 * list, then updates any open detail sheet.
 */
package io.nekohasekai.sagernet.ui

private fun ConnectionsFragment.applySnapshot(snap: Snapshot) {
    // Returns early when the fragment is detached or has no view, so a late fetch never touches
    // destroyed views.
    if (!isAdded || view == null) return
    prevTrafficSnapshot = snap.nextMap
    activeConnections = snap.active
    closedConnections = snap.closed
    totalUpload = snap.upTotal
    totalDownload = snap.downTotal
    totalUploadSpeed = snap.upSpeed
    totalDownloadSpeed = snap.downSpeed
    updateTabActionUi()
    updateTotalStatsUi()
    rebuildFilterChipsIfNeeded()
    applyFilter()
    val detailId = openDetailId
    val updater = openDetailUpdater
    if (detailId != null && updater != null) {
        // Active connections are searched before closed ones; if the id is in neither list, the
        // sheet keeps its old contents.
        val active = activeConnections.firstOrNull { it.id == detailId }
        val resolved = active ?: closedConnections.firstOrNull { it.id == detailId }
        if (resolved != null) {
            updater(resolved)
        }
    }
}
