/*
 * Calls fetchFromIpPure alone, with no racing or delay.
 */
package io.nekohasekai.sagernet.utils

suspend fun recheckIpPure(ua: String, startTime: Long, myGen: Long): Any? =
    LandingIpManager.fetchFromIpPure(ua, startTime, myGen)
