/*
 * Re-checks the live egress address for a profile while the VPN is connected, then publishes it as
 * the current result. One candidate is fetched under a timeout and dropped if the query generation
 * changed meanwhile. A flagged unexpected CN result is re-raced across three sources. Only then
 * are the shared caches written and listeners notified.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.reverifyLiveEgressCheck(
    profileId: Long,
): Result<LandingIpInfo> {
    if (!DataStore.serviceState.connected) return Result.failure(IllegalStateException("VPN not connected"))
    // Captured now so the check after the first lookup can tell whether this run was superseded.
    val gen = LandingIpManager.queryGeneration.get()
    val baseTime = System.currentTimeMillis()
    val ua = USER_AGENT.ifBlank {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
    }
    LandingIpManager.evictConnectionPool()
    // Null after 3 s, or a null candidate, ends the check with an IOException.
    val candidate = withTimeoutOrNull(3_000L) {
        LandingIpManager.candidateEgress(ua, baseTime, gen)
    } ?: return Result.failure(IOException("Live egress check timed out"))
    // Checked after suspending: on cancellation or a changed generation, nothing is written to the
    // caches.
    if (!isActive || LandingIpManager.queryGeneration.get() != gen) {
        return Result.failure(IllegalStateException("Live egress check superseded"))
    }
    val (profileName, groupName) = LandingIpManager.resolveProfileAndGroupNames(profileId)
    // An unexpected CN result is re-checked with fresh connections; a differing CN address is rejected
    val liveInfo = if (IpRiskParser.shouldGuardUnexpectedCn(candidate.countryCode, profileName, groupName)) {
        LandingIpManager.evictConnectionPool()
        delay(250L)
        // Sources start at 0, 200 and 420 ms and the first non-null wins. A timeout also fails the
        // check.
        withTimeoutOrNull(2_800L) {
            LandingIpManager.raceFirstNonNull(
                listOf(
                    0L to suspend { LandingIpManager.raceCandidate1(ua, baseTime, gen) },
                    200L to suspend { LandingIpManager.raceCandidate2(ua, baseTime, gen) },
                    420L to suspend { LandingIpManager.fetchFromGeoJs("", "", ua, baseTime, gen) },
                )
            )
        }?.takeIf { it.countryCode != "CN" || it.ip == candidate.ip }
            ?: return Result.failure(IllegalStateException("Unexpected CN egress anomaly blocked"))
    } else {
        candidate
    }
    // Above 64 entries the whole cache is emptied, not trimmed, before this entry is added.
    if (LandingIpManager.ipDetailCache.size > 64) LandingIpManager.ipDetailCache.clear()
    LandingIpManager.ipDetailCache[liveInfo.ip] = liveInfo
    // Success resets the failure time and binds this result to profileId before notifying.
    LandingIpManager.lastFailureTimeMs = 0L
    LandingIpManager.currentCache = liveInfo
    LandingIpManager.cachedProfileId = profileId
    LandingIpManager.recordProfileCountry(profileId, liveInfo.countryCode)
    LandingIpManager.notifyLiveUpdateEgress(liveInfo, profileId)
    return Result.success(liveInfo)
}
