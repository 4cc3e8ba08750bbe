/*
 * Asks the service, if present, to clear closed connections, ignoring failures, then empties the
 * local closed list, refreshes the tab actions and filter on Main, and refetches.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ConnectionsFragment.runBulkAction(service: ISagerNetService?) {
    service?.let { svc -> runCatching { svc.clearClosedConnections() } }
    withContext(Dispatchers.Main) {
        closedConnections = emptyList()
        updateTabActionUi()
        applyFilter()
    }
    fetchConnections()
}
