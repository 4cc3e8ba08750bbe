/*
 * Immutable data holder for one DNS trace, combining the ordered DnsTraceStepModel entries, an
 * optional matched step, resolved IP strings and two separate error texts.
 */
package io.nekohasekai.sagernet.utils

data class DnsTraceResultModel(
    val target: String,
    val domain: String,
    val fakeIpEnabled: Boolean,
    val finalServer: String,
    val totalRules: Int,
    val steps: List<DnsTraceStepModel>,
    val matched: DnsTraceStepModel?,
    val matchedServer: String,
    val finalFallback: Boolean,
    val resolvedIps: List<String>,
    val isFakeIp: Boolean,
    val elapsedMs: Double,
    val resolveError: String,
    val error: String,
)
