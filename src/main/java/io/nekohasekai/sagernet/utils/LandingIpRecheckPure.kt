/*
 * Re-queries only the IpPure source, passing the user agent, start time and myGen through
 * unchanged.
 */
package io.nekohasekai.sagernet.utils

internal suspend fun recheckIpPure(
    ua: String,
    startTime: Long,
    myGen: Long
): LandingIpInfo? = LandingIpManager.fetchFromIpPure(ua, startTime, myGen)
