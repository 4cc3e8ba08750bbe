/*
 * Polls the engine's byte counters for each counted outbound tag. Every tag is queried once per
 * round (items sharing a tag share its delta); the delta since the last query is added to the
 * item's totals, and the rates are bytes per second over the time since the previous round.
 */
package io.nekohasekai.sagernet.bg.proto

import android.os.SystemClock
import libcore.BoxInstance

class TrafficUpdater(
    private val box: BoxInstance,
    private val items: List<TrafficLooperData>,
) {

    class TrafficLooperData(
        val tag: String,
        var tx: Long = 0L,
        var rx: Long = 0L,
        val txBase: Long = 0L,
        val rxBase: Long = 0L,
        var ignore: Boolean = false,
        var lastSavedRx: Long = 0L,
        var lastSavedTx: Long = 0L,
    ) {
        var txRate = 0L
        var rxRate = 0L
        var hasTrafficDelta = false
    }

    private var lastUpdate = 0L

    suspend fun updateAll() {
        val now = SystemClock.elapsedRealtime()
        val interval = if (lastUpdate == 0L) 0L else now - lastUpdate
        lastUpdate = now
        val deltas = HashMap<String, Pair<Long, Long>>()
        for (item in items) {
            val (tx, rx) = deltas.getOrPut(item.tag) {
                box.queryStats(item.tag, "uplink") to box.queryStats(item.tag, "downlink")
            }
            item.tx += tx
            item.rx += rx
            item.txRate = if (interval > 0) tx * 1000 / interval else 0L
            item.rxRate = if (interval > 0) rx * 1000 / interval else 0L
            item.hasTrafficDelta = tx > 0 || rx > 0
        }
    }
}
