/*
 * Finds a two-letter country code for proxy profiles. A country already cached by LandingIpManager
 * wins; otherwise the server host is looked up in GeoIP. For chain profiles, the host comes from
 * the innermost node. Literal IPs go straight to GeoIP. Domains are resolved, preferably on a
 * non-VPN physical network, and only public addresses are looked up. Results sit in hostCache with
 * long TTLs for hits and short ones for misses. A miss is cached only when the GeoIP database is
 * loaded. DNS work never runs on the main thread, so prefetchCountries warms the cache from a
 * background thread.
 */
package io.nekohasekai.sagernet.fmt.internal

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.getCachedProfileCountry
import libcore.Libcore
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object NodeCountryResolver {

    private const val HIT_TTL_MS = 30 * 60_000L            // 命中缓存 30 分钟
    private const val MISS_TTL_MS = 30_000L                // 未命中缓存 30 秒
    private const val IP_CACHE_TTL_MS = 120_000L           // 域名→IP 映射缓存 2 分钟
    /**
     * Caps how many distinct domains one prefetchCountries call resolves; the rest wait for a
     * later call.
     */
    private const val MAX_PREFETCH_DOMAINS = 120
    private const val PREFETCH_CONCURRENCY = 8
    /**
     * Upper bound on how long prefetchCountries blocks waiting for its workers.
     */
    private const val PREFETCH_TIMEOUT_MS = 3500L

    /**
     * isVerifiedLanding is true only when the code came from LandingIpManager's cache, not from a
     * GeoIP guess.
     */
    data class IpCountryHint(
        val iso: String,
        val isVerifiedLanding: Boolean = false
    )

    /**
     * An empty iso marks a cached miss, which expires after MISS_TTL_MS instead of HIT_TTL_MS.
     */
    data class CacheEntry(
        val iso: String,
        val updatedAtMs: Long
    )

    /**
     * Keyed by the host string from extractHost. It must be concurrent because prefetch worker
     * threads write to it.
     */
    private val hostCache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Each entry holds a host's public IP list and the time it was resolved.
     */
    private val hostIpCache = ConcurrentHashMap<String, Pair<List<String>, Long>>()

    fun clearCache() {
        hostCache.clear()
        hostIpCache.clear()
    }

    // ── 工具函数 ──

    fun normalizeIso(iso: String?): String {
        // Example: " uk " trims and uppercases to "UK", which then maps to "GB". A null input
        // becomes "".
        val value = iso?.trim()?.uppercase(Locale.US).orEmpty().ifEmpty { "" }
        val normalized = if (value == "UK") "GB" else value
        // Anything that is not exactly two ASCII letters becomes "", for example "USA" or "G1".
        return if (normalized.length == 2 && normalized.all { it in 'A'..'Z' }) normalized else ""
    }

    /**
     * 从 ProxyEntity 中提取服务器地址。
     * 如果是链式代理（type=8），需要遍历到内部节点，找到最内层的真实服务器地址。
     */
    private fun extractHost(entity: ProxyEntity?): String {
        // Walks type-8 chain profiles down to the node that actually holds the server address.
        var current = entity
        val visited = HashSet<Long>()

        while (current != null && current.type == 8) {
            // The visited set breaks cycles between chains. Ids of 0 or below are not tracked.
            if (current.id > 0L && !visited.add(current.id)) break
            // Follows the last proxy id in the chain list. A failing bean or DB read ends the walk
            // with null.
            val chainId = runCatching {
                (current.requireBean() as? ChainBean)?.proxies?.lastOrNull()
            }.getOrNull()
            current = if (chainId != null && chainId > 0L) {
                runCatching { SagerDatabase.proxyDao.getById(chainId) }.getOrNull()
            } else null
        }

        // Strips brackets and any zone suffix, so "[fe80::1%wlan0]" becomes "fe80::1".
        return runCatching { current?.requireBean()?.serverAddress?.trim() }
            .getOrNull()
            .orEmpty()
            .removePrefix("[")
            .removeSuffix("]")
            .substringBefore('%')
            .trim()
    }

    internal fun isLiteralIpAddress(host: String): Boolean {
        if (host.isEmpty()) return false
        // Any string containing a colon is judged by its characters alone, so every hex-and-colon
        // mix counts as IPv6.
        if (host.indexOf(':') >= 0) {
            return host.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }
        }
        val parts = host.split('.')
        if (parts.size != 4) return false
        for (part in parts) {
            val value = part.toIntOrNull() ?: return false
            if (value !in 0..255) return false
        }
        return true
    }

    private fun isPublicRoutableAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return false
        val bytes = address.address
        if (bytes.size == 4) {
            val b0 = bytes[0].toInt() and 0xff
            val b1 = bytes[1].toInt() and 0xff
            // 100.64.0.0/10 (CGNAT)
            if (b0 == 100 && b1 in 64..127) return false
            // 198.18.0.0/15
            if (b0 == 198 && (b1 == 18 || b1 == 19)) return false
            // 169.254.0.0/16
            if (b0 == 169 && b1 == 254) return false
        } else if (bytes.size == 16) {
            // fc00::/7
            if ((bytes[0].toInt() and 0xfe) == 0xfc) return false
        }
        return true
    }

    /**
     * Any failure here counts as not-main-thread.
     */
    private fun isMainThread(): Boolean = runCatching {
        Looper.myLooper() == Looper.getMainLooper()
    }.getOrDefault(false)

    private fun isGeoipDbReady(): Boolean = runCatching { Libcore.hasGeoipDb() }.getOrDefault(false)

    /**
     * 查找物理网络句柄：优先非 VPN 且已验证的网络。
     */
    private fun findPhysicalNetwork(): Network? {
        // Returns null before SagerNet is initialised. If the connectivity service is unavailable,
        // it returns the bound network unchecked.
        if (!SagerNet.isInitialized) return null
        val bound = SagerNet.underlyingNetwork
        val cm = runCatching { SagerNet.connectivity }.getOrNull() ?: return bound

        // A network is usable when it is not a VPN and has internet capability.
        fun isUsable(network: Network?): Boolean {
            network ?: return false
            val cap = runCatching {
                cm.getNetworkCapabilities(network)
            }.getOrNull() ?: return false
            return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        if (isUsable(bound)) return bound

        var fallback: Network? = null
        // The first validated candidate is returned at once. Otherwise the first unvalidated
        // usable one is kept, and last of all the bound network, which may be null.
        runCatching { cm.allNetworks }.getOrNull().orEmpty().forEach { candidate ->
            val caps = runCatching {
                cm.getNetworkCapabilities(candidate)
            }.getOrNull() ?: return@forEach
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) return@forEach
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return candidate
            if (fallback == null) fallback = candidate
        }
        return fallback ?: bound
    }

    /**
     * 通过 libcore 内置 GeoIP 库查询 IP 对应的国家.
     */
    private fun lookupIpCountry(ip: String): String {
        return runCatching { normalizeIso(Libcore.lookupGeoIPCountry(ip)) }.getOrDefault("")
    }

    /**
     * 通过域名解析 + GeoIP 查询国家。 返回 (iso, geoipReady)，geoipReady 指示 GeoIP 数据库是否已加载 (用于区分miss是否应缓存)。
     */
    private fun resolveDomainCountry(host: String): Pair<String, Boolean> {
        var hadResolvedPublicIp = false
        val physicalNetwork = findPhysicalNetwork()
        // Resolves through the physical network when one is found. Lookup errors become an empty
        // list.
        val resolved = physicalNetwork?.let { network ->
            runCatching {
                network.getAllByName(host).asSequence().filterNotNull().toList()
            }.getOrDefault(emptyList())
        }.orEmpty()

        // Falls back to the default resolver when there is no physical network or it returned
        // nothing.
        val fallbackAddresses = if (resolved.isEmpty()) {
            runCatching { InetAddress.getAllByName(host).asSequence().filterNotNull().toList() }.getOrDefault(emptyList())
        } else resolved

        for (address in fallbackAddresses) {
            // Private, loopback and similar addresses are skipped and never reach GeoIP.
            val ip = address.takeIf { isPublicRoutableAddress(it) }
                ?.hostAddress?.trim()
                ?.removePrefix("[")?.removeSuffix("]")
                ?.substringBefore('%')
                ?.trim()
                .orEmpty()
            if (ip.isEmpty()) continue
            hadResolvedPublicIp = true

            val iso = lookupIpCountry(ip)
            // The first public address with a known country wins.
            if (iso.isNotEmpty()) return Pair(iso, true)
        }

        // With no public address at all, it reports false so callers do not cache the miss.
        // Otherwise a miss is cacheable only if the GeoIP database is loaded.
        return if (!hadResolvedPublicIp) {
            Pair("", false)
        } else {
            Pair("", isGeoipDbReady())
        }
    }

    // ── 主要 API ──

    fun resolveCountry(entity: ProxyEntity): IpCountryHint? {
        // A verified landing country overrides any host-based lookup.
        val cachedLanding = normalizeIso(LandingIpManager.getCachedProfileCountry(entity.id))
        if (cachedLanding.isNotEmpty()) {
            return IpCountryHint(iso = cachedLanding, isVerifiedLanding = true)
        }

        val host = extractHost(entity)
        if (host.isEmpty() || !SagerNet.isInitialized) return null

        val now = System.currentTimeMillis()
        // A hit is reused for 30 minutes and a miss for 30 seconds. An expired entry falls through
        // and gets overwritten.
        hostCache[host]?.let {
            val ttl = if (it.iso.isNotEmpty()) HIT_TTL_MS else MISS_TTL_MS
            if (now - it.updatedAtMs < ttl) return if (it.iso.isNotEmpty()) IpCountryHint(it.iso) else null
        }

        // Literal IPs need no DNS, so they are answered even on the main thread.
        if (isLiteralIpAddress(host)) {
            val iso = lookupIpCountry(host)
            // 命中或 GeoIP 已加载时才缓存结果
            if (iso.isNotEmpty() || isGeoipDbReady()) {
                hostCache[host] = CacheEntry(iso = iso, updatedAtMs = now)
            }
            return if (iso.isNotEmpty()) IpCountryHint(iso) else null
        }
        // Domains on the main thread return null without caching, leaving the work to
        // prefetchCountries or a background caller.
        if (isMainThread()) return null

        val (iso, geoipReady) = resolveDomainCountry(host)
        // The timestamp is read again because resolution may have taken a while.
        if (geoipReady) hostCache[host] = CacheEntry(iso = iso, updatedAtMs = System.currentTimeMillis())
        return if (iso.isNotEmpty()) IpCountryHint(iso) else null
    }

    fun resolveHostPublicIps(host: String): List<String> {
        val trimmed = host.trim().removePrefix("[").removeSuffix("]").substringBefore('%').trim()
        // Literal IPs, an uninitialised app or the main thread all give an empty list.
        if (trimmed.isEmpty() || isLiteralIpAddress(trimmed) || !SagerNet.isInitialized || isMainThread()) return emptyList()

        val now = System.currentTimeMillis()
        // Only non-empty lists are cached, so a host that resolves to nothing is retried on every
        // call.
        hostIpCache[trimmed]?.let { (ips, updatedAt) ->
            if (ips.isNotEmpty() && now - updatedAt < IP_CACHE_TTL_MS) return ips
        }

        // Unlike resolveDomainCountry, there is no fallback to the default resolver here.
        val physicalNetwork = findPhysicalNetwork() ?: return emptyList()
        val resolved = runCatching {
            physicalNetwork.getAllByName(trimmed).asSequence()
                .filterNotNull()
                .mapNotNull { address ->
                    address.takeIf { isPublicRoutableAddress(it) }
                        ?.hostAddress?.trim()
                        ?.removePrefix("[")?.removeSuffix("]")
                        ?.substringBefore('%')
                        ?.trim()
                        ?.ifEmpty { null }
                }
                .distinct()
                .toList()
        }.getOrDefault(emptyList())

        if (resolved.isNotEmpty()) hostIpCache[trimmed] = resolved to System.currentTimeMillis()
        return resolved
    }

    fun prefetchCountries(entities: Collection<ProxyEntity>) {
        if (entities.isEmpty() || !SagerNet.isInitialized || isMainThread()) return
        val now = System.currentTimeMillis()
        val domains = LinkedHashSet<String>()

        // Profiles with a landing country, no host or a fresh cache entry are skipped. Literal IPs
        // are resolved inline.
        entities.forEach { entity ->
            if (normalizeIso(LandingIpManager.getCachedProfileCountry(entity.id)).isNotEmpty()) return@forEach
            val host = extractHost(entity)
            if (host.isEmpty()) return@forEach

            val cached = hostCache[host]
            if (cached != null) {
                val ttl = if (cached.iso.isNotEmpty()) HIT_TTL_MS else MISS_TTL_MS
                if (now - cached.updatedAtMs < ttl) return@forEach
            }

            if (isLiteralIpAddress(host)) {
                val iso = lookupIpCountry(host)
                // 仅当命中或 GeoIP 已加载时才缓存 IP 字面量的结果
                if (iso.isNotEmpty() || isGeoipDbReady()) {
                    hostCache[host] = CacheEntry(iso = iso, updatedAtMs = now)
                }
            } else if (domains.size < MAX_PREFETCH_DOMAINS) {
                domains.add(host)
            }
        }
        if (domains.isEmpty()) return

        // Pool size is the smaller of 8 and the domain count, so 3 domains get 3 threads and 50
        // get 8.
        val executor = Executors.newFixedThreadPool(minOf(PREFETCH_CONCURRENCY, domains.size))
        try {
            domains.forEach { host ->
                executor.execute {
                    val (iso, geoipReady) = resolveDomainCountry(host)
                    if (geoipReady) hostCache[host] = CacheEntry(iso = iso, updatedAtMs = System.currentTimeMillis())
                }
            }
        } finally {
            // shutdown lets queued tasks finish. After the 3.5-second wait the method returns even
            // if workers are still writing to hostCache.
            executor.shutdown()
            runCatching { executor.awaitTermination(PREFETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
        }
    }
}
