/*
 * The state LandingIpManager's callers share, kept here because the object itself holds only its
 * private lookup chains: the query generation that lets a newer query supersede an older one, the
 * calls in flight, the exit IP cached for one profile, and the detail, risk, ippure and geo caches
 * keyed by address. Every cache is cleared whole rather than trimmed. Also the small address and
 * country helpers the lookups use.
 */
package io.nekohasekai.sagernet.utils

import com.google.common.net.InetAddresses
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.unwrapIPV6Host
import okhttp3.Call
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

private val landingQueryGeneration = AtomicLong(0L)
private val landingActiveCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap())
private val landingIpDetailCache = ConcurrentHashMap<String, LandingIpInfo>()
private val landingIpRiskCache = ConcurrentHashMap<String, IpRiskReport>()
private val landingIpPureSignalCache = ConcurrentHashMap<String, Pair<Long, IpPureRiskSignal>>()
private val landingIpGeoCache = ConcurrentHashMap<String, ConnectionIpGeo>()
private val landingProfileCountries = ConcurrentHashMap<Long, String>()

@Volatile private var landingIsQuerying = false
@Volatile private var landingActiveQueryProfileId = -1L
@Volatile private var landingLastFailureTimeMs = 0L
@Volatile private var landingCurrentCache: LandingIpInfo? = null
@Volatile private var landingCachedProfileId = -1L
@Volatile private var landingLiveUpdateEgressListener: ((LandingIpInfo, Long) -> Unit)? = null

/** Bumped by every new query and by clearCache; a query whose number is no longer current is superseded. */
val LandingIpManager.queryGeneration: AtomicLong get() = landingQueryGeneration

/** Strict GETs made under a generation, so a new query can cancel them. */
val LandingIpManager.activeCalls: MutableSet<Call> get() = landingActiveCalls

val LandingIpManager.ipDetailCache: MutableMap<String, LandingIpInfo> get() = landingIpDetailCache
val LandingIpManager.ipRiskCache: MutableMap<String, IpRiskReport> get() = landingIpRiskCache
val LandingIpManager.ipPureSignalCache: MutableMap<String, Pair<Long, IpPureRiskSignal>>
    get() = landingIpPureSignalCache
val LandingIpManager.ipGeoCache: MutableMap<String, ConnectionIpGeo> get() = landingIpGeoCache

var LandingIpManager.isQuerying: Boolean
    get() = landingIsQuerying
    set(value) { landingIsQuerying = value }

var LandingIpManager.activeQueryProfileId: Long
    get() = landingActiveQueryProfileId
    set(value) { landingActiveQueryProfileId = value }

/** When the last query failed, in epoch milliseconds; 0 when the last one succeeded. */
var LandingIpManager.lastFailureTimeMs: Long
    get() = landingLastFailureTimeMs
    set(value) { landingLastFailureTimeMs = value }

/** The exit IP found for cachedProfileId. */
var LandingIpManager.currentCache: LandingIpInfo?
    get() = landingCurrentCache
    set(value) { landingCurrentCache = value }

var LandingIpManager.cachedProfileId: Long
    get() = landingCachedProfileId
    set(value) { landingCachedProfileId = value }

val LandingIpManager.cachedInfo: LandingIpInfo? get() = landingCurrentCache

/** Set by the running service to hear of each exit IP a lookup publishes, with its profile id. */
var LandingIpManager.liveUpdateEgressListener: ((LandingIpInfo, Long) -> Unit)?
    get() = landingLiveUpdateEgressListener
    set(value) { landingLiveUpdateEgressListener = value }

fun LandingIpManager.cancelAllActiveCalls() {
    val calls = activeCalls.toList()
    activeCalls.clear()
    calls.forEach { it.cancel() }
}

/**
 * Forgets the cached exit IP and supersedes any query in flight, since the node or the config
 * changed. force also empties the per-address caches and the pooled connections.
 */
fun LandingIpManager.clearCache(force: Boolean = false) {
    queryGeneration.incrementAndGet()
    cancelAllActiveCalls()
    currentCache = null
    cachedProfileId = -1L
    lastFailureTimeMs = 0L
    if (force) {
        ipDetailCache.clear()
        ipRiskCache.clear()
        ipPureSignalCache.clear()
        ipGeoCache.clear()
        evictConnectionPool()
    }
}

/** True when no exit IP is cached any more: clearCache ran since the last lookup published one. */
fun LandingIpManager.isCacheStale(): Boolean = currentCache == null

fun LandingIpManager.getCachedInfo(profileId: Long): LandingIpInfo? =
    currentCache?.takeIf { cachedProfileId == profileId }

fun LandingIpManager.getCachedRiskReport(ip: String): IpRiskReport? = ipRiskCache[normalizeIpInput(ip)]

/** The country code last verified for the profile's exit, or null. */
fun LandingIpManager.getCachedProfileCountry(profileId: Long): String? = landingProfileCountries[profileId]

/** Remembers a valid country code for a positive profile id; anything else is ignored. */
fun LandingIpManager.recordProfileCountry(profileId: Long, cc: String) {
    val code = IpRiskParser.normalizeCountryCode(cc)
    if (profileId > 0L && code.isNotEmpty()) landingProfileCountries[profileId] = code
}

fun LandingIpManager.notifyLiveUpdateEgress(info: LandingIpInfo, profileId: Long) {
    runCatching { liveUpdateEgressListener?.invoke(info, profileId) }
}

/** The latency of the last connection test replaces the lookup's own in the cached exit IP. */
fun LandingIpManager.updateCachedDuration(latencyMs: Int) {
    currentCache = currentCache?.copy(latencyMs = latencyMs.toLong())
}

/** The profile's name and its group's name, either null when it cannot be read. */
fun LandingIpManager.resolveProfileAndGroupNames(profileId: Long): Pair<String?, String?> {
    if (profileId <= 0L) return null to null
    val profile = runCatching { SagerDatabase.proxyDao.getById(profileId) }.getOrNull() ?: return null to null
    val profileName = runCatching { profile.displayName() }.getOrNull()
    val groupName = runCatching { SagerDatabase.groupDao.getById(profile.groupId)?.displayName() }.getOrNull()
    return profileName to groupName
}

/** The country's name in the device language, else fallback. */
fun LandingIpManager.localizeCountry(code: String, fallback: String): String {
    val cc = IpRiskParser.normalizeCountryCode(code)
    if (cc.isEmpty()) return fallback
    val name = Locale("", cc).getDisplayCountry(Locale.getDefault())
    return if (name.isBlank() || name.equals(cc, ignoreCase = true)) fallback else name
}

fun LandingIpManager.countryCodeToFlagEmoji(code: String): String = IpRiskParser.countryCodeToFlagEmoji(code)

/**
 * Trims the input and drops IPv6 brackets; an address literal comes back in its canonical spelling
 * so every cache is keyed alike, anything else as it is.
 */
fun LandingIpManager.normalizeIpInput(raw: String): String {
    val trimmed = unwrapIPV6Host(raw.trim())
    if (!isIpAddress(trimmed)) return trimmed
    return runCatching { InetAddresses.toAddrString(InetAddresses.forString(trimmed)) }.getOrDefault(trimmed)
}

/**
 * True for addresses no lookup service can place: unspecified, loopback, link-local, private,
 * multicast, carrier-grade NAT (100.64/10), the benchmark range fake-IP DNS hands out (198.18/15)
 * and IPv6 unique-local (fc00::/7). Input that is not an address literal counts as local too.
 */
fun LandingIpManager.isPrivateOrLocalIp(ip: String): Boolean {
    val address = runCatching { InetAddresses.forString(unwrapIPV6Host(ip.trim())) }.getOrNull() ?: return true
    if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress
    ) return true
    val bytes = address.address
    return when (address) {
        is Inet4Address -> {
            val a = bytes[0].toInt() and 0xff
            val b = bytes[1].toInt() and 0xff
            a == 0 || (a == 100 && b in 64..127) || (a == 198 && (b == 18 || b == 19))
        }
        is Inet6Address -> (bytes[0].toInt() and 0xfe) == 0xfc
        else -> false
    }
}
