/*
 * queryIpRiskReport as the exit-IP sheet and the IP lookup tool ask for it, and the diagnostics
 * client's answer to the mixed inbound's challenge (LandingIpAuthenticator).
 */
package io.nekohasekai.sagernet.utils

import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * The risk report of [ip]. The current exit is queried through the proxy; any other address may be
 * queried directly while the proxy is down.
 */
suspend fun LandingIpManager.queryIpRiskReport(
    ip: String,
    isCurrentEgress: Boolean,
    forceRefresh: Boolean,
): Result<IpRiskReport> = io.nekohasekai.sagernet.utils.queryIpRiskReport(
    ip, allowDirectFallback = !isCurrentEgress, forceRefresh = forceRefresh, isCurrentEgress = isCurrentEgress,
)

/** The same answer as the exit-IP lookups give: the credentials in arg, once. */
fun ServiceDiagnosticsManager.serviceAuthenticate(arg: String, route: Route?, response: Response): Request? =
    LandingIpManager.landingAuthenticate(arg, route, response)
