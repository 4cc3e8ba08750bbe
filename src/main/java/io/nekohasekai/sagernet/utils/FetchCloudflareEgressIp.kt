/*
 * Fetches the Cloudflare trace page through LandingIpManager.executeStrictGet and reads its
 * key=value lines into an egress IP and an uppercase country code. Coroutine cancellation and
 * stillActive are both checked before the request is sent.
 */
package io.nekohasekai.sagernet.utils

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/**
 * Reads the egress IP and country code from the Cloudflare trace endpoint. Returns null when
 * [stillActive] reports false or nothing usable comes back.
 */
internal suspend fun fetchCloudflareEgressIp(
    stillActive: () -> Boolean,
    ua: String,
    myGen: Long?
): Pair<String, String>? {
    coroutineContext.ensureActive()
    if (!stillActive()) return null
    val body = LandingIpManager.executeStrictGet("https://cloudflare.com/cdn-cgi/trace", ua, myGen)
    if (!body.isNullOrBlank()) {
        var ip = ""
        var code = ""
        for (line in body.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("ip=")) {
                ip = trimmed.substring(3).trim()
            } else if (trimmed.startsWith("loc=")) {
                code = trimmed.substring(4).trim().uppercase()
            }
        }
        // A missing loc line still returns the IP, paired with an empty code.
        if (ip.isNotBlank()) return Pair(ip, code)
    }
    return null
}
