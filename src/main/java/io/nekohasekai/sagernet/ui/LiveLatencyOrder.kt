/*
 * The order of a group sorted by delay while a test runs: each finished profile's result is
 * recorded, and the list is re-sorted from a snapshot of them. Reachable profiles come first,
 * fastest first; failed and untested ones follow in their former order.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.ConcurrentHashMap

class LiveLatencyOrder {

    private val results = ConcurrentHashMap<Long, Int>()

    /** Status 1 keeps the latency; any other status counts as a failure. */
    fun record(id: Long, status: Int, ping: Int) {
        results[id] = if (status == 1) ping else UNREACHABLE
    }

    fun snapshot(): Map<Long, Int> = HashMap(results)

    companion object {
        const val UNREACHABLE = Int.MAX_VALUE

        fun sorted(before: List<Long>, results: Map<Long, Int>): List<Long> =
            before.sortedBy { results[it] ?: UNREACHABLE }
    }
}
