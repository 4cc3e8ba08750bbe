/*
 * Runs up to three IP risk lookups at once in the caller's scope and returns their results as a
 * Triple, where any slot may be null. The Scamalytics page and the proxy check always run, through
 * the strict proxied client or direct outbound as useDirectOutbound selects. All jobs start before
 * any await, so they overlap.
 */
package io.nekohasekai.sagernet.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.queryIpRiskReportParts(
    isCurrentEgress: Boolean,
    connected: Boolean,
    encodedIp: String,
    useDirectOutbound: Boolean,
    ua: String,
    cleanIp: String,
    forceRefresh: Boolean,
): Triple<ScamalyticsSignal?, ProxyCheckSignal?, IpPureRiskSignal?> {
    val scamJob = async {
        val scamUrl = "https://scamalytics.com/ip/$encodedIp"
        val html = if (!useDirectOutbound) {
            LandingIpManager.executeStrictGet(scamUrl, ua, null, 6500L)
        } else {
            LandingIpManager.executeDirectGet(scamUrl, ua, 6500L)
        }
        // A null page gives a null signal.
        html?.let { IpRiskParser.parseScamalyticsHtml(cleanIp, it) }
    }
    val check = async { LandingIpManager.fetchProxyCheckSignal(cleanIp, ua, 4500L, useDirectOutbound) }
    // This lookup runs only for the current egress while connected, otherwise the third slot is
    // null.
    val ipPureJob = if (isCurrentEgress && connected) {
        async {
            // A fresh cached signal (under five minutes old) skips the lookup
            if (!forceRefresh) {
                LandingIpManager.ipPureSignalCache[cleanIp]
                    ?.takeIf { System.currentTimeMillis() - it.first < 300000L }
                    ?.let { return@async it.second }
            }
            // The fetch takes no IP argument, so a signal reporting a different IP is discarded.
            LandingIpManager.fetchIpPureSignal(ua, null, 4000L)?.takeIf { it.ip == cleanIp }
        }
    } else {
        null
    }

    // An exception thrown inside a job is rethrown here by its await.
    val scam = scamJob.await()
    val proxy = check.await()
    val ipPure = ipPureJob?.await()
    return Triple(scam, proxy, ipPure)
}
