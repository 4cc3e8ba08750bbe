/*
 * Closes every active connection, then reloads the list.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.database.DataStore
import okhttp3.internal.EMPTY_REQUEST

private suspend fun ConnectionsFragment.closeAllActive(service: ISagerNetService?) {
    // Failures are ignored; the list is refreshed either way
    try {
        // A bound service is used first. Without one, the HTTP DELETE is sent only when the Clash
        // API or access setting is on; otherwise nothing is closed and the list is only refetched.
        if (service != null) {
            service.closeAllActiveConnections()
        } else if (DataStore.enableClashAPI || DataStore.allowAccess) {
            val request = buildClashRequest("http://127.0.0.1:9090/connections").method("DELETE", EMPTY_REQUEST).build()
            val response = httpClient.newCall(request).execute()
            response.close()
        }
    } catch (crash: Throwable) {
    }
    fetchConnections()
}
