/*
 * Holds one immutable snapshot of a throughput test's role, phase, progress, speeds, packet
 * counts, samples and error text, compared and copied by value.
 */
package io.nekohasekai.sagernet.utils

/**
 * The upload and download figures default to zero, so callers without per-direction results may
 * omit them.
 */
data class IperfStateModel(
    val role: String,
    val phase: String,
    val peer: String,
    val protocol: String,
    val direction: String,
    val parallel: Int,
    val duration: Double,
    val elapsed: Double,
    val speed: Double,
    val avgSpeed: Double,
    val bytes: Long,
    val jitterMs: Double,
    val lostPackets: Long,
    val packets: Long,
    val samples: List<Double>,
    val intervals: List<IperfIntervalModel>,
    val error: String,
    val uploadSpeed: Double = 0.0,
    val downloadSpeed: Double = 0.0,
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
)
