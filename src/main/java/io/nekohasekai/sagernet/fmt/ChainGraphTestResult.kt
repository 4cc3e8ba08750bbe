/*
 * Holds a main proxy tag, a list of outbound maps, and tables linking balancer and outbound tags
 * to Long IDs.
 */
package io.nekohasekai.sagernet.fmt

internal data class ChainGraphTestResult(
    val mainProxyTag: String,
    val outbounds: List<Map<String, Any>>,
    val balancerMemberMap: Map<Long, List<Long>>,
    val balancerTagMap: Map<Long, String>,
    val outboundTagProfileMap: Map<String, Long>,
    val activeStrategyTag: String,
    val activeStrategyId: Long,
)
