/*
 * The names LoopSnapshotBuilder calls the engine and the live stats by: the counted tags as a
 * property of the engine (which has only a setter), and the stats sample by rates.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.LiveStatsRecorder

internal var libcore.BoxInstance.v2rayStats: String
    get() = ""
    set(value) = setV2rayStats(value)

internal fun LiveStatsRecorder.record(rx: Long, tx: Long, directRx: Long, directTx: Long, box: libcore.BoxInstance?) =
    record(tx, rx, directTx, directRx, box)
