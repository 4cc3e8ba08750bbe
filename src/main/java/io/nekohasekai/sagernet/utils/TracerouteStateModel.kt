/*
 * Snapshot of a traceroute run: its session, phase, target and address, probe settings, progress,
 * elapsed time, hop results and error text.
 */
package io.nekohasekai.sagernet.utils

data class TracerouteStateModel(
        val session: Int,
        val phase: String,
        val target: String,
        val address: String,
        val maxHops: Int,
        val count: Int,
        val interval: Int,
        val round: Int,
        val reached: Int,
        val elapsed: Double,
        val hops: List<TracerouteHopModel>,
        val error: String,
)
