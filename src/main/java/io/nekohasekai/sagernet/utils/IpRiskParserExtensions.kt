/*
 * The two country and address rules the service notification asks of IpRiskParser besides its
 * own: whether an exit IP is one the internet sees, and one spelling of a country to show.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.ktx.isIpAddress

/** An address literal that is none of LandingIpManager's private or local ranges. */
fun IpRiskParser.looksLikePublicIp(ip: String): Boolean {
    val trimmed = ip.trim()
    return trimmed.isNotEmpty() && trimmed.isIpAddress() && !LandingIpManager.isPrivateOrLocalIp(trimmed)
}

/**
 * A two-letter code (UK counting as GB) becomes the country's name in the device language; a name
 * is kept, trimmed, with any leading flag emoji dropped.
 */
fun IpRiskParser.canonicalCountryName(s: String): String {
    val trimmed = s.trim()
    if (trimmed.length == 2) {
        val code = normalizeCountryCode(trimmed)
        if (code.isNotEmpty()) return LandingIpManager.localizeCountry(code, code)
    }
    return trimmed.dropWhile { Character.getType(it) == Character.SURROGATE.toInt() }.trim()
}
