/*
 * Gathers the outcome of tracing one target through the routing rules. It covers the address and
 * resolution details, each checked rule as a step, the matched step if one exists, and the final
 * outbound with its chain.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class RouteTraceResultModel(
    val target: String,
    val host: String,
    val network: String,
    val port: Int,
    val dstIp: String,
    val resolvedIps: List<String>,
    val isFakeIp: Boolean,
    val resolveTimeMs: Double,
    val resolveError: String,
    val totalRules: Int,
    val checkedRules: Int,
    val truncated: Boolean,
    val steps: List<RouteTraceStepModel>,
    val matched: RouteTraceStepModel?,
    val finalFallback: Boolean,
    val finalOutbound: String,
    val chains: List<RouteTraceChainModel>,
    val matchTimeMs: Double,
    val error: String,
)
