/*
 * Queries three IP lookups started at 0, 200 and 420 ms and returns the first non-null answer, or
 * null if none gives one.
 */
package io.nekohasekai.sagernet.utils

suspend fun egressCandidate(
    ua: String,
    startTime: Long,
    myGen: Long,
): Any? = raceFirstNonNull(
    listOf<Pair<Long, suspend () -> Any?>>(
        0L to { LandingIpManager.fetchFromIpPure(ua, startTime, myGen) },
        200L to { LandingIpManager.fetchFromIpLocate("", "", ua, startTime, myGen) },
        420L to { LandingIpManager.fetchFromGeoJs("", "", ua, startTime, myGen) },
    )
)
