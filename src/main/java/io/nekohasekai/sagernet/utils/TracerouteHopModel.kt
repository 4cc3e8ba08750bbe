/*
 * Holds one traceroute hop's addresses, probe counts and timing figures, and derives its packet
 * loss from them.
 */
package io.nekohasekai.sagernet.utils

data class TracerouteHopModel(
        val ttl: Int,
        val addrs: List<String>,
        val sent: Int,
        val received: Int,
        val last: Double,
        val best: Double,
        val worst: Double,
        val avg: Double,
        val stdev: Double,
        val unreachable: Boolean,
) {
    /**
     * Zero sent gives 0; 10 sent with 7 received gives 30.0.
     */
    val lossPercent: Double
        get() = if (sent <= 0) 0.0 else ((sent - received).coerceAtLeast(0)) * 100.0 / sent
}
