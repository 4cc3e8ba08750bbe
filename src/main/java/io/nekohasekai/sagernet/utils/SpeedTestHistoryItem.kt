/*
 * Records one speed test as an immutable value: time, provider, route, exit IP, protocol, rates,
 * latency, jitter and bytes.
 */
package io.nekohasekai.sagernet.utils

data class SpeedTestHistoryItem(
    val timestamp: Long,
    val provider: String,
    val direct: Boolean,
    val outbound: String,
    val serverLabel: String,
    val exitIp: String,
    val protocol: String,
    val download: Double,
    val upload: Double,
    val latency: Double,
    val jitter: Double,
    val bytes: Long,
)
