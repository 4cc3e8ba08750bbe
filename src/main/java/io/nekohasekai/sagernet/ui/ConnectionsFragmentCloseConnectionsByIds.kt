/*
 * Closes each listed connection in order through the service, then refreshes once; an empty list
 * only triggers the refresh.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService

private suspend fun ConnectionsFragment.closeConnectionsByIds(ids: List<String>, service: ISagerNetService) {
    val it = ids.iterator()
    while (it.hasNext()) {
        closeSingleInternal(service, it.next())
    }
    fetchConnections()
}
