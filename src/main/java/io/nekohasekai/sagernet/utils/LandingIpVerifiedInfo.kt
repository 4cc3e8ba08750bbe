/*
 * Looks up details for a landing IP by handing four lookup sources, each paired with a number
 * rising from 0 to 620, to raceFirstNonNull and returning whatever it yields.
 */
package io.nekohasekai.sagernet.utils

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.verifiedInfo(
    rawIp: String,
    traceCc: String,
    ua: String,
    startTime: Long,
    myGen: Long
): LandingIpInfo? {
    val manager = LandingIpManager
    // All four lookups get the same IP, country code, user agent, start time and myGen.
    return manager.raceFirstNonNull(
        listOf(
            0L to suspend { manager.fetchFromIpLocate(rawIp, traceCc, ua, startTime, myGen) },
            220L to suspend { manager.fetchFromGeoJs(rawIp, traceCc, ua, startTime, myGen) },
            420L to suspend { manager.fetchFromIpQueryIo(rawIp, traceCc, ua, startTime, myGen) },
            620L to suspend { manager.fetchFromIpApiCom(rawIp, traceCc, ua, startTime, myGen) },
        ),
    )
}
