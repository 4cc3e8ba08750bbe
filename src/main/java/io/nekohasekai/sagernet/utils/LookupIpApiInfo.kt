/*
 * Resolves cleanIp via LandingIpManager.fetchFromIpApiCom with an empty second argument, then
 * hands the result to verifyLandingIpInfo for checking against address in verifyScope.
 */
package io.nekohasekai.sagernet.utils

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

internal suspend fun lookupIpApiInfo(
    verifyScope: CoroutineScope,
    address: InetAddress,
    cleanIp: String,
    ua: String,
    startTime: Long
): Any? {
    val landingInfo = LandingIpManager.fetchFromIpApiCom(cleanIp, "", ua, startTime)
    return verifyLandingIpInfo(verifyScope, address, landingInfo)
}
