/*
 * Describes one speed test server with its latency; distance and readiness default to null when
 * omitted.
 */
package io.nekohasekai.sagernet.utils

data class SpeedTestServerModel(
    val host: String,
    val name: String,
    val cc: String,
    val sponsor: String,
    val latency: Double,
    val distanceKm: Double? = null,
    val ready: Boolean? = null
)
