/*
 * The entry points callers use on LandingIpManager, and the named legs its query bodies race.
 * queryLandingIp finds the exit IP of a profile through LandingIpQueryBody; queryTrustedEgress is
 * the service notification's view of it; reverifyLiveEgress rechecks the live exit. The legs only
 * hand the lookups in LandingIpFetchers to the races the bodies run.
 */
package io.nekohasekai.sagernet.utils

import android.content.BroadcastReceiver
import com.google.common.net.InetAddresses
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.net.InetAddress

/** raceFirstNonNull with the type of its tasks kept. */
@Suppress("UNCHECKED_CAST")
suspend fun <T> LandingIpManager.raceFirstNonNull(tasks: List<Pair<Long, suspend () -> T?>>): T? =
    io.nekohasekai.sagernet.utils.raceFirstNonNull(tasks) as T?

/** info when the address it reports is address, else null. */
internal fun verifyLandingIpInfo(scope: CoroutineScope, address: InetAddress, info: LandingIpInfo?): Any? =
    info?.takeIf { runCatching { InetAddresses.forString(it.ip) }.getOrNull() == address }

internal fun verifyRecheck1(ua: String, startTime: Long, gen: Long): suspend () -> LandingIpInfo? =
    { recheckIpPure(ua, startTime, gen) }

internal fun verifyRecheck2(ua: String, startTime: Long, gen: Long): suspend () -> LandingIpInfo? =
    { recheckIpLocate(ua, startTime, gen) }

internal fun verifyRecheck3(ua: String, startTime: Long, gen: Long): suspend () -> LandingIpInfo? =
    { recheckGeoJs(ua, startTime, gen) }

internal suspend fun directInfoLookup(ua: String, startTime: Long, gen: Long): LandingIpInfo? =
    queryLandingIpDirectInfo(ua, startTime, gen)

internal suspend fun ipPairLookup(ua: String, gen: Long): LandingIpPair? = queryLandingIpIpPair(ua, gen)

internal suspend fun CoroutineScope.verifiedInfoLookup(
    ip: String,
    countryCode: String,
    ua: String,
    startTime: Long,
    gen: Long,
): LandingIpInfo? = verifiedInfo(ip, countryCode, ua, startTime, gen)

suspend fun LandingIpManager.candidateEgress(ua: String, baseTime: Long, gen: Long): LandingIpInfo? =
    egressCandidate(ua, baseTime, gen) as? LandingIpInfo

suspend fun LandingIpManager.raceCandidate1(ua: String, baseTime: Long, gen: Long): LandingIpInfo? =
    fetchFromIpPure(ua, baseTime, gen)

suspend fun LandingIpManager.raceCandidate2(ua: String, baseTime: Long, gen: Long): LandingIpInfo? =
    fetchFromIpLocate("", "", ua, baseTime, gen)

/**
 * Details of one address from the first of four services to answer for that very address; the
 * later ones start 250, 450 and 600 ms after the first.
 */
suspend fun LandingIpManager.fetchLandingIpInfo(ip: String, ua: String, t: Long): LandingIpInfo? {
    val expected = runCatching { InetAddresses.forString(ip) }.getOrNull() ?: return null
    fun LandingIpInfo?.forIp() = this?.takeIf { runCatching { InetAddresses.forString(it.ip) }.getOrNull() == expected }
    return raceFirstNonNull(
        listOf(
            0L to suspend { fetchFromIpApiCom(ip, "", ua, t).forIp() },
            250L to suspend { fetchFromIpLocate(ip, "", ua, t).forIp() },
            450L to suspend { fetchFromGeoJs(ip, "", ua, t).forIp() },
            600L to suspend { fetchFromIpQueryIo(ip, "", ua, t).forIp() },
        )
    )
}

/** queryIpBasicDetail as the geo lookup asks for it: no forced refresh, direct lookup as allowed. */
suspend fun LandingIpManager.queryIpBasicDetail(rawIp: String, allowDirectLookup: Boolean): Result<LandingIpInfo> =
    queryIpBasicDetail(rawIp, forceRefresh = false, allowDirectFallback = allowDirectLookup)

/**
 * The exit IP of the profile: the cached one unless forceRefresh, else a lookup through the proxy.
 * isAutoRefresh lets a recent failure hold the lookup back for a few seconds; onUpdate hears a
 * quick first answer and the final one.
 */
suspend fun LandingIpManager.queryLandingIp(
    expectedProfileId: Long,
    forceRefresh: Boolean = false,
    isAutoRefresh: Boolean = false,
    onUpdate: ((LandingIpInfo) -> Unit)? = null,
): Result<LandingIpInfo> = coroutineScope {
    queryLandingIpBody(isAutoRefresh, forceRefresh, expectedProfileId, onUpdate)
}

/**
 * The exit IP and country of the selected profile, for the notification that asks. Without
 * forceRefresh a cached exit serves; forceRealEgress also drops the per-address details, so the
 * exit is looked up anew rather than served from them. With strictNetwork an exit whose country
 * could not be told is not trusted. Every step that gives up says why through log, and the answer
 * is then null.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun LandingIpManager.queryTrustedEgress(
    requester: BroadcastReceiver,
    forceRefresh: Boolean = false,
    forceRealEgress: Boolean = false,
    strictNetwork: Boolean = true,
    log: (String) -> Unit = {},
): TrustedEgress? {
    val profileId = DataStore.selectedProxy
    if (!forceRefresh) {
        getCachedInfo(profileId)?.takeIf { it.ip.isNotEmpty() }?.let {
            log("cached ${it.ip}")
            return TrustedEgress(it.ip, it.country, it.countryCode)
        }
    }
    if (forceRealEgress) ipDetailCache.clear()
    val info = queryLandingIp(profileId, forceRefresh = forceRefresh, isAutoRefresh = !forceRefresh)
        .getOrElse {
            log("lookup failed: ${it.message}")
            return null
        }
    if (strictNetwork && IpRiskParser.normalizeCountryCode(info.countryCode).isEmpty()) {
        log("${info.ip} has no country, not trusted")
        return null
    }
    return TrustedEgress(info.ip, info.country, info.countryCode)
}

suspend fun LandingIpManager.reverifyLiveEgress(profileId: Long): Result<LandingIpInfo> = coroutineScope {
    reverifyLiveEgressCheck(profileId)
}

/** The three risk lookups under the names queryIpRiskReport gives them. */
internal suspend fun CoroutineScope.queryIpRiskParts(
    isCurrentEgress: Boolean,
    connected: Boolean,
    encodedIp: String,
    useDirectForScore: Boolean,
    ua: String,
    ip: String,
    forceRefresh: Boolean,
): Triple<ScamalyticsSignal?, ProxyCheckSignal?, IpPureRiskSignal?> = queryIpRiskReportParts(
    isCurrentEgress, connected, encodedIp, useDirectForScore, ua, ip, forceRefresh,
)
