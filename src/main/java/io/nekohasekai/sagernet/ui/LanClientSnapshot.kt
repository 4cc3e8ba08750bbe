/*
 * Holds an immutable snapshot of one LAN client's connections, byte totals and speeds.
 */
package io.nekohasekai.sagernet.ui

/**
 * By default, traffic counts as active only while connections exceed zero. The last traffic time
 * falls back to the last-seen time.
 */
data class LanClientSnapshot(
    val ip: String,
    val activeConnections: Int,
    val uploadBytes: Long,
    val downloadBytes: Long,
    val uploadSpeedBps: Long = 0L,
    val downloadSpeedBps: Long = 0L,
    val lastHost: String,
    val lastSeenTime: Long,
    val isHotspot: Boolean,
    val activeConnectionIds: List<String> = emptyList(),
    val isTrafficActive: Boolean = activeConnections > 0,
    val lastTrafficTimeMs: Long = lastSeenTime,
    val isStandbyOnly: Boolean = false
)
