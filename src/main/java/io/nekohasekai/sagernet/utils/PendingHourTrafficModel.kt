/*
 * Groups proxy and direct rx/tx counters under an integer hour as one immutable value, compared by
 * all fields.
 */
package io.nekohasekai.sagernet.utils

data class PendingHourTrafficModel(
    val hour: Int,
    val proxyRx: Long,
    val proxyTx: Long,
    val directRx: Long,
    val directTx: Long,
)
