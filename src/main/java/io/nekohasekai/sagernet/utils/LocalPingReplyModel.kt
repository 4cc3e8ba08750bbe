/*
 * One ping reply with its sequence, status, round-trip time, TTL and size.
 */
package io.nekohasekai.sagernet.utils

data class LocalPingReplyModel(
    val seq: Int,
    val status: String,
    val rtt: Double,
    val ttl: Int,
    val bytes: Int,
)
