/*
 * Builds a fused risk report for one public IP. It first checks the connection state and the
 * input, and returns a cached report unless forceRefresh is set. Otherwise queryIpRiskParts
 * produces three parts, and IpRiskParser.fuseRiskReport combines them with any known IP detail.
 * The result gets a localized country, a flag and a timestamp, and is stored in ipRiskCache. If
 * the IP equals the current egress IP, the report is also merged into currentCache. Every failure
 * comes back as Result.failure.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.isIpAddress
import kotlinx.coroutines.coroutineScope
import java.io.IOException
import java.net.URLEncoder

/**
 * 查询 IP 风险报告。
 *
 * 使用共享的 [USER_AGENT] 发起请求，为空时回退到 Chrome UA。
 *
 * @param rawIp 待查询的 IP
 * @param allowDirectFallback true 时，未连接也允许直连查询
 * @param forceRefresh true 时跳过内存缓存，重新查询
 * @param isCurrentEgress true = 查询的是当前出口 IP
 */
internal suspend fun queryIpRiskReport(
    rawIp: String,
    allowDirectFallback: Boolean,
    forceRefresh: Boolean,
    isCurrentEgress: Boolean,
): Result<IpRiskReport> {
    val connected = DataStore.serviceState.connected
    // 未连接且不允许直连回退时无法查询
    if (!connected && !allowDirectFallback) {
        // With connected false and allowDirectFallback true, the query continues, and
        // useDirectForScore later becomes true.
        return Result.failure(IllegalStateException("VPN not connected"))
    }
    // Normalizing before validation keeps the cache key the same as the queried address. Input
    // that normalizes to empty is rejected.
    val ip = LandingIpManager.normalizeIpInput(rawIp)
    if (ip.isEmpty() || !ip.isIpAddress()) {
        return Result.failure(IllegalArgumentException("Invalid IP address"))
    }
    // Private and local addresses are rejected before any cache lookup or request.
    if (LandingIpManager.isPrivateOrLocalIp(ip)) {
        return Result.failure(IllegalArgumentException("Private or local IP"))
    }
    if (!forceRefresh) {
        // A cache hit returns early, so the egress merge below does not run for it.
        LandingIpManager.getCachedRiskReport(ip)?.let { return Result.success(it) }
    }

    val ua = USER_AGENT.ifBlank {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
    }
    val encodedIp = URLEncoder.encode(ip, "UTF-8")

    // This is true only when disconnected with fallback allowed.
    val useDirectForScore = !connected && allowDirectFallback
    // The detail comes from ipDetailCache first, then from currentCache only when its IP matches.
    // It may be null.
    val ipDetail = LandingIpManager.ipDetailCache[ip]
        ?: LandingIpManager.currentCache?.takeIf { it.ip == ip }
    // coroutineScope makes this call wait for every coroutine started inside it before fusing.
    val (baseReport, proxyCheckSignal, ipPureSignal) = coroutineScope {
        queryIpRiskParts(
            isCurrentEgress = isCurrentEgress,
            connected = connected,
            encodedIp = encodedIp,
            useDirectForScore = useDirectForScore,
            ua = ua,
            ip = ip,
            forceRefresh = forceRefresh,
        )
    }

    // A null fusion result means there was nothing usable, and it becomes an IOException failure.
    val fused = IpRiskParser.fuseRiskReport(
        ip,
        baseReport,
        ipPureSignal,
        proxyCheckSignal,
        ipDetail,
    ) ?: return Result.failure(IOException("IP risk query failed"))

    val localizedCountry = if (fused.countryCode.isNotBlank()) {
        // A blank country name falls back to the country code as the text to localize.
        LandingIpManager.localizeCountry(fused.countryCode, fused.country.ifBlank { fused.countryCode })
    } else fused.country

    val reportToCache = fused.copy(
        country = localizedCountry,
        countryFlag = if (fused.countryCode.isNotBlank()) LandingIpManager.countryCodeToFlagEmoji(fused.countryCode) else fused.countryFlag,
        queryTimestamp = System.currentTimeMillis(),
    )
    // The cache is cleared wholesale rather than evicted one entry at a time. With 65 entries, the
    // next insert clears it and leaves 1.
    if (LandingIpManager.ipRiskCache.size > 64) LandingIpManager.ipRiskCache.clear()
    LandingIpManager.ipRiskCache[ip] = reportToCache

    // 若结果 IP 为当前出口 IP 且有国家信息：合并到当前出口缓存，并按 profileId 记录节点国家
    val activeEgress = LandingIpManager.currentCache
    if (activeEgress != null && activeEgress.ip == ip && reportToCache.countryCode.isNotBlank()) {
        val activeProfileId = LandingIpManager.cachedProfileId
        val (nodeNameForCheck, groupNameForCheck) = LandingIpManager.resolveProfileAndGroupNames(activeProfileId)
        // When this guard holds, the existing location fields stay, and nothing is recorded or
        // broadcast.
        val cachedIsCn = IpRiskParser.shouldGuardUnexpectedCn(reportToCache.countryCode, nodeNameForCheck, groupNameForCheck)
        val cachedIsResidential = reportToCache.checks.any { it.key == "Residential Proxy" && it.hit == true }
        val cachedIsDatacenter = reportToCache.checks.any { it.key == "Datacenter" && it.hit == true }
        // A Residential Proxy hit outranks a Datacenter hit.
        val cachedTypeLabel = when {
            cachedIsResidential -> "住宅"
            cachedIsDatacenter -> "机房"
            else -> activeEgress.typeLabel
        }
        val qualityLabel = when (reportToCache.severity) {
            IpRiskSeverity.HIGH, IpRiskSeverity.VERY_HIGH -> "风险"
            IpRiskSeverity.MEDIUM -> "普通"
            // LOW with the 机房 label yields 普通, while LOW with 住宅 yields 优.
            IpRiskSeverity.LOW -> if (cachedTypeLabel == "机房") "普通" else "优"
        }
        val merged = activeEgress.copy(
            country = if (cachedIsCn) activeEgress.country else reportToCache.country,
            countryCode = if (cachedIsCn) activeEgress.countryCode else reportToCache.countryCode,
            countryFlag = if (cachedIsCn) activeEgress.countryFlag else reportToCache.countryFlag,
            city = if (cachedIsCn || reportToCache.city.isBlank()) activeEgress.city else reportToCache.city,
            region = if (cachedIsCn || reportToCache.region.isBlank()) activeEgress.region else reportToCache.region,
            isp = reportToCache.isp.ifBlank { activeEgress.isp },
            org = reportToCache.org.ifBlank { activeEgress.org },
            asn = reportToCache.asn.ifBlank { activeEgress.asn },
            fraudScore = reportToCache.score,
            ipType = cachedTypeLabel,
            qualityLabel = qualityLabel,
            fetchedAt = System.currentTimeMillis(),
        )
        LandingIpManager.currentCache = merged
        // A country is recorded only for positive profile ids.
        if (!cachedIsCn && activeProfileId > 0L) {
            LandingIpManager.recordProfileCountry(activeProfileId, reportToCache.countryCode)
        }
        if (!cachedIsCn) {
            LandingIpManager.notifyLiveUpdateEgress(merged, activeProfileId)
        }
    }

    return Result.success(reportToCache)
}
