/*
 * Queries the ip.sb geoip endpoint through executeStrictGet and returns the JSON ip with its
 * uppercased country_code. Coroutine cancellation and stillActive are checked before the request.
 */
package io.nekohasekai.sagernet.utils

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import org.json.JSONObject

/**
 * Reads the egress IP and country code from the ip.sb geoip endpoint. Returns null when
 * [stillActive] reports false or nothing usable comes back.
 */
internal suspend fun fetchIpSbEgressIp(
    stillActive: () -> Boolean,
    ua: String,
    myGen: Long?
): Pair<String, String>? {
    coroutineContext.ensureActive()
    if (!stillActive()) return null
    val body = LandingIpManager.executeStrictGet("https://api.ip.sb/geoip", ua, myGen)
    if (!body.isNullOrBlank()) {
        // A body that is not a JSON object makes JSONObject throw, and the exception reaches the
        // caller.
        val json = JSONObject(body)
        val ip = json.optString("ip").trim()
        if (ip.isNotBlank()) {
            val cc = json.optString("country_code").uppercase()
            return Pair(ip, cc)
        }
    }
    return null
}
