/*
 * Keeps a rolling history of seven-channel traffic, CPU, memory and connection samples plus a list
 * of start, switch and stop markers for polling subscribers. record() appends one point per real
 * tick and bumps serial, while started, stopped, switched and updateCurrentLeafOnInit edit the
 * marker list and the pending-restart state. batch() first settles any expired restart and prunes
 * old markers, then returns only the points after the caller's serial. Every public entry point is
 * synchronized on the object, so all of this mutable state is touched under one lock.
 */
package io.nekohasekai.sagernet.bg

import android.os.Process
import android.os.SystemClock
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import libcore.BoxInstance
import kotlin.random.Random

/**
 * 实时监测数据收集器
 */
object LiveStatsRecorder {

    /**
     * Only the newest 600 points are kept, so batch never returns more than series.size points
     * even to a new subscriber.
     */
    const val CAPACITY = 600

    /**
     * 两次采样间隔超过此值（或是首次采样）时，本次只更新基准，不记录数据点
     */
    private const val GAP_MS = 20_000L

    /**
     * addMarker keeps at most this many markers by dropping the oldest.
     */
    private const val MAX_MARKERS = 100
    /**
     * 11 × 60 × 1000 = 660,000 ms.
     */
    private const val MARKER_AGE_MS = 11 * 60 * 1000L

    /**
     * 停止后等待重新启动的最长时间，超时即补一个停止标记
     */
    private const val SWITCH_MS = 30_000L

    /**
     * 单调递增序号，每往序列里追加一点就加一。订阅方据此取差量
     */
    private var serial = 0L

    /** 进程内不变：订阅方带回的不一致时返回全量 */
    private val session = Random.nextLong()

    /**
     * Channel order matches point: down total, up total, dsDown, dsUp, CPU percent, memory bytes,
     * connection count.
     */
    private val series = LiveSeries(CAPACITY, 7)

    /** 复用的一次采样点缓冲，免得每秒分配一个 */
    private val point = FloatArray(7)

    /** kind：0 启动，1 连接/切换，2 停止 */
    class Marker(val t: Long, val kind: Int, val text: String)

    private val markers = ArrayList<Marker>()
    /**
     * elapsedRealtime of a stop that expects a restart, or 0 when no restart is pending.
     */
    private var restartedAt = 0L
    private var currentNodeName = ""

    /** 核心 CPU 占用按本机核心数归一化到 0~100 */
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    private var lastCpuMs = 0L
    private var lastTick = 0L

    private fun addMarker(t: Long, kind: Int, text: String) {
        markers.add(Marker(t, kind, text))
        if (markers.size > MAX_MARKERS) markers.removeAt(0)
    }

    /**
     * 移除超过 MARKER_AGE_MS 的标记；开头的停止标记在其后没有非停止标记，
     * 或第一个非停止标记仍未过期时保留。
     */
    private fun pruneMarkers(now: Long) {
        // A stop marker at the head ends the loop without removal, so everything behind it
        // survives too.
        while (markers.isNotEmpty() && now - markers[0].t > MARKER_AGE_MS) {
            if (markers[0].kind == 2) {
                val next = markers.firstOrNull { it.kind != 2 } ?: return
                if (now - next.t <= MARKER_AGE_MS) return
            }
            markers.removeAt(0)
        }
    }

    /**
     * 待重启超过 SWITCH_MS 仍未重新启动 → 在停止时刻补一个停止标记。
     */
    private fun settleRestart(now: Long) {
        // Example: stopped(true) at 100,000 with no started by 130,001 leaves a stop marker dated
        // 100,000.
        if (restartedAt > 0L && now - restartedAt > SWITCH_MS) {
            addMarker(restartedAt, 2, "")
            restartedAt = 0L
            currentNodeName = ""
        }
    }

    /** 订阅方轮询：只给它没见过的序号，没有就是空 */
    @Synchronized
    fun batch(clientSession: Long, clientSerial: Long): LiveStatsBatch {
        val now = SystemClock.elapsedRealtime()
        settleRestart(now)
        pruneMarkers(now)
        // A foreign session restarts from serial 0, which yields the full retained history.
        val from = if (clientSession == session) clientSerial else 0L
        // Example: serial 650, client 640, size 600 gives missed 10 and start 590; client 0 gives
        // 650, capped to 600.
        val missed = (serial - from).coerceIn(0, series.size.toLong()).toInt()
        val start = series.size - missed
        // Flat row-major layout where element it is channel it % 7 of point start + it / 7.
        val values = FloatArray(missed * 7) { series.value(it % 7, start + it / 7) }
        return LiveStatsBatch(
            session, serial,
            LongArray(missed) { series.time(start + it) }, values,
            LongArray(markers.size) { markers[it].t },
            IntArray(markers.size) { markers[it].kind },
            ArrayList<String>(markers.size).also { list -> markers.forEach { list.add(it.text) } },
        )
    }

    @Synchronized
    fun record(upTotal: Long, downTotal: Long, dsUp: Long, dsDown: Long, instance: BoxInstance?) {
        val now = SystemClock.elapsedRealtime()
        val cpuMs = Process.getElapsedCpuTime()
        val elapsed = now - lastTick
        // Baselines are updated before the early return, so a first call, a gap over 20 s or zero
        // elapsed time only rebaselines.
        val realTick = lastTick != 0L && elapsed in 1..GAP_MS
        val prevCpuMs = lastCpuMs
        lastTick = now
        lastCpuMs = cpuMs
        if (!realTick) return

        val memory = instance?.runCatching { coreMemoryBytes }?.getOrDefault(0L) ?: 0L
        val connections = instance?.runCatching { activeConnectionCount }?.getOrDefault(-1) ?: -1

        point[0] = downTotal.toFloat()
        point[1] = upTotal.toFloat()
        point[2] = dsDown.toFloat()
        point[3] = dsUp.toFloat()
        // Example: 500 ms CPU over 1000 ms elapsed on 4 cores gives 500 × 100 / 1000 / 4 = 12.5.
        point[4] = ((cpuMs - prevCpuMs).coerceAtLeast(0L) * 100f / elapsed / cores)
            .coerceIn(0f, 100f)
        // NaN marks a missing value. This happens when instance is null, the read throws, or the
        // read returns 0 or -1.
        point[5] = if (memory > 0) memory.toFloat() else Float.NaN
        point[6] = if (connections >= 0) connections.toFloat() else Float.NaN
        series.push(now, point)
        serial++
    }

    @Synchronized
    fun started(nodeName: String) {
        val name = nodeName.trim()
        val now = SystemClock.elapsedRealtime()
        settleRestart(now)
        // Only true when stopped(true) happened within SWITCH_MS, because settleRestart just
        // cleared any older one.
        val isRestart = restartedAt > 0L
        restartedAt = 0L
        val prev = currentNodeName
        if (name.isNotEmpty()) currentNodeName = name
        if (!isRestart) {
            addMarker(now, 0, name)
            return
        }
        // 重启后：同一节点不出标记；换了节点记"旧\t新"；否则显示本次文案
        val text = when {
            // This return leaves started entirely, so a restart on the same node adds no marker.
            prev.isNotEmpty() && name.isNotEmpty() && prev == name -> return
            prev.isNotEmpty() && name.isNotEmpty() && prev != name -> "$prev\t$name"
            else -> name
        }
        if (text.isNotEmpty()) addMarker(now, 1, text)
    }

    @Synchronized
    fun stopped(willRestart: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // A pending restart overtaken by another stop is recorded at its own stop time.
        if (restartedAt > 0L) addMarker(restartedAt, 2, "")
        restartedAt = 0L
        if (willRestart) {
            restartedAt = now
        } else {
            currentNodeName = ""
            addMarker(now, 2, "")
        }
    }

    /** 不经重启切换节点：直接记一个连接标记，1.5 秒内相同的标记不重复记 */
    @Synchronized
    fun switched(nodeName: String, previousName: String = "") {
        val name = nodeName.trim()
        if (name.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        // Falls back to the tracked node name; null when both are empty, so the text becomes just
        // the new name.
        val prev = previousName.trim().ifEmpty { currentNodeName }.ifEmpty { null }
        if (prev == name) {
            currentNodeName = name
            return
        }
        currentNodeName = name
        val text = if (prev != null) "$prev\t$name" else name
        markers.lastOrNull()?.let {
            if (it.kind == 1 && it.text == text && now - it.t < 1500L) return
        }
        settleRestart(now)
        // Runs after settleRestart flushed an expired restart, so a switch cancels only a
        // still-fresh pending restart.
        restartedAt = 0L
        addMarker(now, 1, text)
    }

    /**
     * 最后一个标记在 5 秒内且文案是组名（或为空）时，改写为实际节点名。
     */
    @Synchronized
    fun updateCurrentLeafOnInit(group: String, leaf: String) {
        val leafFlat = leaf.trim()
        if (leafFlat.isEmpty()) return
        val groupFlat = group.trim()
        val now = SystemClock.elapsedRealtime()
        currentNodeName = leafFlat
        val idx = markers.lastIndex
        // Only a marker from the last 5000 ms is rewritten.
        if (idx < 0 || now - markers[idx].t > 5000) return
        val m = markers[idx]
        when {
            m.kind == 0 && (m.text.isEmpty() || m.text == groupFlat) -> {
                // Example: group "Auto", leaf "HK1" gives "Auto · HK1"; if the group text contains
                // the leaf, only the leaf is used.
                val text = if (groupFlat.isNotEmpty() && !groupFlat.contains(leafFlat)) {
                    "$groupFlat · $leafFlat"
                } else {
                    leafFlat
                }
                markers[idx] = Marker(m.t, m.kind, text)
            }
            m.kind == 1 -> {
                val parts = m.text.split('\t', limit = 2)
                when {
                    // "old\tgroup" becomes "old\tleaf" unless old already equals the leaf.
                    parts.size == 2 && parts[1] == groupFlat ->
                        if (parts[0] != leafFlat)
                            markers[idx] = Marker(m.t, m.kind, "${parts[0]}\t$leafFlat")
                    parts.size == 1 && parts[0] == groupFlat ->
                        markers[idx] = Marker(m.t, m.kind, leafFlat)
                    else -> {}
                }
            }
            else -> {}
        }
    }
}
