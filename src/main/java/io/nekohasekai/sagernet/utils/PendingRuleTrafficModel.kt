/*
 * Per-rule traffic counters, split into proxy and direct bytes, with a hit count.
 */
package io.nekohasekai.sagernet.utils

data class PendingRuleTrafficModel(
    val rule: String,
    val proxyRx: Long,
    val proxyTx: Long,
    val directRx: Long,
    val directTx: Long,
    val hits: Long,
)
