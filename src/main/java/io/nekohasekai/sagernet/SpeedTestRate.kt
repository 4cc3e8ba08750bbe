/*
 * Pairs a speed test direction with its measured rate in bits per second.
 */
package io.nekohasekai.sagernet

data class SpeedTestRate(
    val direction: SpeedTestDirection,
    val bitsPerSecond: Long,
)
