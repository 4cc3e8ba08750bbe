/*
 * Hands three lookup legs to LandingIpManager.raceFirstNonNull. IPLocate and GeoJS get empty
 * strings as their first two arguments, and all legs share ua, startTime and myGen.
 */
package io.nekohasekai.sagernet.utils

/** 竞速 ip.pure / IPLocate / GeoJS，取第一个非空结果 */
internal suspend fun queryLandingIpDirectInfo(ua: String, startTime: Long, myGen: Long): LandingFetchResult? {
    val legs = listOf(
        Pair(0L, suspend { LandingIpManager.fetchFromIpPure(ua, startTime, myGen) }),
        Pair(200L, suspend { LandingIpManager.fetchFromIpLocate("", "", ua, startTime, myGen) }),
        Pair(420L, suspend { LandingIpManager.fetchFromGeoJs("", "", ua, startTime, myGen) }),
    )
    return LandingIpManager.raceFirstNonNull(legs)
}
