/*
 * Produces the proxy-exit card. Without a connected proxy it returns a not-connected hint and
 * queries nothing. Otherwise it asks for the landing IP of the selected proxy with forceRefresh
 * set, and returns either an IP card or a message card.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.IpLookupActivity.IpCardEntry
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.queryLandingIp

internal suspend fun IpLookupActivity.loadMyNetworkProxyDeferred(hasConnectedProxy: Boolean): IpCardEntry {
    if (!hasConnectedProxy) {
        return IpCardEntry(
            title = getString(R.string.toolbox_ip_lookup_proxy_exit),
            message = getString(R.string.toolbox_not_connected_hint),
        )
    }
    val res = LandingIpManager.queryLandingIp(DataStore.selectedProxy, forceRefresh = true)
    val landing = res.getOrNull()
    return if (landing != null) {
        IpCardEntry(
            title = getString(R.string.toolbox_ip_lookup_proxy_exit),
            ip = landing.ip,
            info = landing,
        )
    } else {
        // A failed result shows the exception's message. A failure without a message, or a success
        // holding null, shows the generic fetch-failed text.
        IpCardEntry(
            title = getString(R.string.toolbox_ip_lookup_proxy_exit),
            message = res.exceptionOrNull()?.message ?: getString(R.string.toolbox_ip_lookup_fetch_failed),
        )
    }
}
