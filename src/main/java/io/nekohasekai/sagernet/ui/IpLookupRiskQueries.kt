/*
 * The IP lookup tool's names for two exit-IP lookups: a search result's address detail, and its
 * risk report queried anew.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.IpRiskReport
import io.nekohasekai.sagernet.utils.LandingIpInfo
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.queryIpBasicDetail as lookupIpBasicDetail
import io.nekohasekai.sagernet.utils.queryIpRiskReport as lookupIpRiskReport

/** The details of [rawIp]; [directFetch] lets the lookup go outside the proxy when it is down. */
internal suspend fun LandingIpManager.queryIpBasicDetail(
    rawIp: String,
    directFetch: Boolean,
    forceRefresh: Boolean = false,
): Result<LandingIpInfo> = lookupIpBasicDetail(rawIp, forceRefresh = forceRefresh, allowDirectFallback = directFetch)

/** The risk report of [ip]; [refreshCache] skips the cached one. */
internal suspend fun LandingIpManager.queryIpRiskReport(
    ip: String,
    isCurrentEgress: Boolean,
    refreshCache: Boolean,
): Result<IpRiskReport> = lookupIpRiskReport(ip, isCurrentEgress, forceRefresh = refreshCache)
