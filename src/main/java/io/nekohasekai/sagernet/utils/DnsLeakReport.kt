/*
 * Collects one DNS leak check: service state and mode, fake-IP probe, optional egress and
 * resolvers, and verdict.
 */
package io.nekohasekai.sagernet.utils

data class DnsLeakReport(
    val serviceRunning: Boolean,
    val serviceMode: String,
    val fakeIp: FakeIpProbeResult,
    val egressIp: String? = null,
    val egressLoc: String? = null,
    val proxyDns: DnsResolverInfo? = null,
    val systemDns: DnsResolverInfo? = null,
    val verdict: LeakVerdict
)
