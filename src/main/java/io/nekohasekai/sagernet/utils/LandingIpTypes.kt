/*
 * Names the lookup code gives to shapes it shares: a direct egress lookup yields a LandingIpInfo,
 * a raw egress probe yields the IP with its two-letter country code (empty when the service gave
 * none), and the Scamalytics page parses into an IpRiskReport.
 */
package io.nekohasekai.sagernet.utils

typealias LandingFetchResult = LandingIpInfo

typealias LandingIpPair = Pair<String, String>

typealias ScamalyticsSignal = IpRiskReport

/** The exit IP as the notification shows it. */
data class TrustedEgress(
    val ip: String,
    val countryName: String,
    val countryCode: String,
)
