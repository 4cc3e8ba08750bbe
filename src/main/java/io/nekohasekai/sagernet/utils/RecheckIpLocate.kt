/*
 * Calls fetchFromIpLocate alone, passing empty strings as its first two arguments.
 */
package io.nekohasekai.sagernet.utils

suspend fun recheckIpLocate(ua: String, startTime: Long, myGen: Long): Any? =
    LandingIpManager.fetchFromIpLocate("", "", ua, startTime, myGen)
