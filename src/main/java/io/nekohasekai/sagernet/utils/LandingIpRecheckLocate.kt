/*
 * Re-queries only IpLocate, with empty strings where verifiedInfo passes the raw IP and country
 * code.
 */
package io.nekohasekai.sagernet.utils

internal suspend fun recheckIpLocate(
    ua: String,
    startTime: Long,
    myGen: Long
): LandingIpInfo? = LandingIpManager.fetchFromIpLocate("", "", ua, startTime, myGen)
