/*
 * Holds one immutable snapshot of a speed test's state: phase, progress, route and server details,
 * measured speed, latency, jitter and transfer figures, sample lists and an error text.
 */
package io.nekohasekai.sagernet.utils

/**
 * As a data class it gets value equality and copy(). The trailing parameters have defaults, so
 * callers may omit them, and the sample lists start empty.
 */
data class SpeedTestStateModel(
    val phase: String,
    val progress: Double,
    val provider: String,
    val direct: Boolean,
    val outbound: String,
    val exitIp: String,
    val serverHost: String,
    val serverCity: String,
    val serverCountry: String,
    val serverSponsor: String,
    val speed: Double,
    val latency: Double,
    val jitter: Double,
    val download: Double,
    val upload: Double,
    val downloadLatency: Double,
    val uploadLatency: Double,
    val bytes: Long,
    val samples: List<Double>,
    val error: String,
    val protocol: String = "h1",
    val fallback: Boolean = false,
    val rpm: Int = 0,
    val streams: Int = 8,
    val duration: Int = 10,
    val serverColo: String = "",
    val downloadSamples: List<Double> = emptyList(),
    val uploadSamples: List<Double> = emptyList(),
    val serial: Long = 0,
    val serverDistanceKm: Double? = null,
    val requestId: String = ""
)
