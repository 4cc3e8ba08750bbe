/*
 * Snapshot of one ping session: target, protocol settings, sent count, elapsed time, latest reply,
 * all replies and error text.
 */
package io.nekohasekai.sagernet.utils

data class LocalPingStateModel(
    val session: Int,
    val phase: String,
    val target: String,
    val address: String,
    val protocol: String,
    val port: Int,
    val size: Int,
    val count: Int,
    val interval: Int,
    val sent: Int,
    val elapsed: Double,
    val reply: LocalPingReplyModel?,
    val replies: List<LocalPingReplyModel>,
    val error: String,
)
