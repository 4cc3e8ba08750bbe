/*
 * Groups one host's proxy and direct rx/tx counters with a hit count into one immutable value,
 * compared by all fields.
 */
package io.nekohasekai.sagernet.utils

data class PendingHostTrafficModel(
    val host: String,
    val proxyRx: Long,
    val proxyTx: Long,
    val directRx: Long,
    val directTx: Long,
    val hits: Long
)
