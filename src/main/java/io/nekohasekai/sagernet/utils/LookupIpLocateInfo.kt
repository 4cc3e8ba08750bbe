/*
 * Looks up cleanIp through LandingIpManager.fetchFromIpLocate with an empty second argument, then
 * checks the result against address using verifyLandingIpInfo in verifyScope.
 */
package io.nekohasekai.sagernet.utils

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

internal suspend fun lookupIpLocateInfo(
    verifyScope: CoroutineScope,
    address: InetAddress,
    cleanIp: String,
    ua: String,
    startTime: Long
): Any? {
    val landingInfo = LandingIpManager.fetchFromIpLocate(cleanIp, "", ua, startTime)
    return verifyLandingIpInfo(verifyScope, address, landingInfo)
}
