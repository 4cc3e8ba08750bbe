/*
 * Follows the same flow as the other egress lookups, against ident.me's JSON endpoint:
 * cancellation and stillActive checks, a strict GET, then the ip field.
 */
package io.nekohasekai.sagernet.utils

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import org.json.JSONObject

internal suspend fun fetchIdentMeEgressIp(
    stillActive: () -> Boolean,
    ua: String,
    myGen: Long?
): Pair<String, String>? {
    coroutineContext.ensureActive()
    if (!stillActive()) return null
    val body = LandingIpManager.executeStrictGet("https://ident.me/json", ua, myGen)
    if (!body.isNullOrBlank()) {
        val json = JSONObject(body)
        val ip = json.optString("ip").trim()
        if (ip.isNotBlank()) {
            // country_code takes priority, cc is the fallback, and the result is an empty string
            // if both are absent.
            val cc = json.optString("country_code", json.optString("cc")).uppercase()
            return Pair(ip, cc)
        }
    }
    return null
}
