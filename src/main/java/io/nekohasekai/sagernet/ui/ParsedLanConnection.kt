/*
 * Holds one connection's source, inbound, host, upload and download counts, active flag and
 * millisecond timestamp.
 */
package io.nekohasekai.sagernet.ui

data class ParsedLanConnection(
    val id: String,
    val sourceIp: String,
    val inbound: String,
    val inboundType: String,
    val host: String,
    val upload: Long,
    val download: Long,
    val active: Boolean,
    val timestampMs: Long
)
