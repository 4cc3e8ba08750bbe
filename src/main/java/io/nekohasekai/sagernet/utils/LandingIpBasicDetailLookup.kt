/*
 * Looks up basic details for a public IP address: it rejects malformed, private or local input,
 * serves a cached result under five minutes old unless forceRefresh is set, and otherwise fetches
 * fresh data. When the service is connected the fetch runs with a 4500 ms timeout, and when it is
 * disconnected it falls back to a direct native lookup only if allowDirectFallback is true. Both
 * fetch paths store their result in ipDetailCache.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.isIpAddress
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import libcore.Libcore

suspend fun LandingIpManager.queryIpBasicDetail(
    rawIp: String,
    forceRefresh: Boolean = false,
    allowDirectFallback: Boolean = false,
): Result<LandingIpInfo> {
    val inputIp = normalizeIpInput(rawIp)
    // The normalized input must be non-empty and must parse as an IP address.
    if (inputIp.isEmpty() || !isIpAddress(inputIp)) {
        return Result.failure(IllegalArgumentException("Invalid IP address"))
    }
    if (isPrivateOrLocalIp(inputIp)) {
        return Result.failure(IllegalArgumentException("Private or local IP"))
    }

    // Cached details stay valid for five minutes
    if (!forceRefresh) {
        ipDetailCache[inputIp]?.let { cached ->
            if (System.currentTimeMillis() - cached.queryTimestamp < 300000L) {
                return Result.success(cached)
            }
        }
    }

    // When the service is disconnected, the only fallback is the direct lookup, used when
    // allowDirectFallback is true.
    if (!DataStore.serviceState.connected) {
        if (!allowDirectFallback) {
            return Result.failure(IllegalStateException("VPN not connected"))
        }
        val directJson = runCatching {
            Libcore.lookupIPDetailDirectJSON(inputIp, 6000)
        }.getOrDefault("")
        val parsedInfo = parseDirectIpDetailJson(directJson)
            ?: return Result.failure(IOException("Direct IP lookup failed"))
        // The whole cache is cleared instead of evicting single entries: the 65th entry triggers a
        // clear, leaving just the new one.
        if (ipDetailCache.size > 64) {
            ipDetailCache.clear()
        }
        ipDetailCache[inputIp] = parsedInfo
        return Result.success(parsedInfo)
    }

    val detectTime = System.currentTimeMillis()
    val ua = USER_AGENT.ifBlank {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
    }
    // A timeout after 4500 ms yields null, which becomes a failure.
    val ipInfo = withTimeoutOrNull(4500) {
        fetchLandingIpInfo(inputIp, ua, detectTime)
    } ?: return Result.failure(IOException("IP lookup failed"))

    if (ipDetailCache.size > 64) {
        ipDetailCache.clear()
    }
    ipDetailCache[inputIp] = ipInfo
    return Result.success(ipInfo)
}
