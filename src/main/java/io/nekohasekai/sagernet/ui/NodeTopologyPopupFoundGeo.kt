/*
 * Looks up the geolocation for one IP while holding a semaphore permit, which limits how many
 * lookups run at once, and returns the IP with its result or null.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.NodeTopologyPopup.ConnectionState
import io.nekohasekai.sagernet.utils.ConnectionIpGeo
import io.nekohasekai.sagernet.utils.LandingIpManager

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun foundGeoLookup(
    permits: Semaphore,
    ip: String,
    start: ConnectionState
): Pair<String, ConnectionIpGeo>? = permits.withPermit {
    LandingIpManager.lookupIpGeo(ip, !start.connected)?.let { ip to it }
}
