/*
 * Holds one IP risk lookup as an immutable value: overall score and severity, location and network
 * details, check items, notes and optional per-source scores.
 */
package io.nekohasekai.sagernet.utils

/**
 * Fields through analysisNote are required; queryTimestamp defaults to construction time in epoch
 * milliseconds, and per-source scores and flags stay null or empty when unknown.
 */
data class IpRiskReport(
    val ip: String,
    val score: Int,
    val severity: IpRiskSeverity,
    val country: String,
    val countryCode: String,
    val countryFlag: String,
    val region: String,
    val city: String,
    val asn: String,
    val isp: String,
    val org: String,
    val hostname: String,
    val checks: List<IpRiskCheckItem>,
    val analysisNote: String,
    val source: String = "Scamalytics",
    val queryTimestamp: Long = System.currentTimeMillis(),
    val scamalyticsScore: Int? = null,
    val residentialProxyScore: Int? = null,
    val residentialProxyProvider: String = "",
    val ippureScore: Int? = null,
    val proxyCheckScore: Int? = null,
    val proxyCheckType: String = "",
    val isBroadcastIp: Boolean? = null,
    val isResidentialIp: Boolean? = null,
    val scoreBreakdownNote: String = "",
)
