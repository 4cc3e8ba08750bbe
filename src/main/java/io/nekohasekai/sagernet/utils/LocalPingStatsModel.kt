/*
 * Immutable ping statistics; the round-trip figures may be null, and @Keep preserves the class
 * through code shrinking.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class LocalPingStatsModel(
    val sent: Int,
    val received: Int,
    val lost: Int,
    val lossPercent: Double,
    val minRtt: Double?,
    val avgRtt: Double?,
    val maxRtt: Double?,
    val jitter: Double?
)
