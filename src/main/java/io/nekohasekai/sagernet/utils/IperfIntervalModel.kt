/*
 * Holds one interval of a throughput test: the second index, the measured speed and the byte
 * count.
 */
package io.nekohasekai.sagernet.utils

data class IperfIntervalModel(
    val sec: Int,
    val speed: Double,
    val bytes: Long,
)
