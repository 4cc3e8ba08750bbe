/*
 * Fetches cleanIp's details from LandingIpManager.fetchFromGeoJs with an empty second argument,
 * then verifies them against address through verifyLandingIpInfo in verifyScope.
 */
package io.nekohasekai.sagernet.utils

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

internal suspend fun lookupGeoJsInfo(
    verifyScope: CoroutineScope,
    address: InetAddress,
    cleanIp: String,
    ua: String,
    startTime: Long
): Any? {
    val landingInfo = LandingIpManager.fetchFromGeoJs(cleanIp, "", ua, startTime)
    return verifyLandingIpInfo(verifyScope, address, landingInfo)
}
