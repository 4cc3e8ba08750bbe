/*
 * The traffic loop of a running engine: every speed interval (or sooner, when woken) it builds one
 * snapshot with LoopSnapshotBuilder, which counts the bytes per outbound and broadcasts speed and
 * traffic to the clients, and posts the speed to the notification.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.TAG_DIRECT
import io.nekohasekai.sagernet.ktx.Logs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TrafficLooper(val data: BaseService.Data, private val scope: CoroutineScope) {

    class LoopSnapshot(val speed: SpeedDisplayData, val trafficUpdates: List<TrafficData>)

    var trafficUpdater: TrafficUpdater? = null
    val idMap = HashMap<Long, TrafficUpdater.TrafficLooperData>()
    val tagMap = HashMap<String, TrafficUpdater.TrafficLooperData>()

    /** The profile the selector routes through now; only its rates count. */
    var selectorNowId = -1L
        private set

    private var job: Job? = null
    private val wakeup = Channel<Unit>(Channel.CONFLATED)
    private var lastSnapshot: LoopSnapshot? = null

    fun selectMainLocked(id: Long) {
        if (selectorNowId == id) return
        idMap[selectorNowId]?.ignore = true
        idMap[id]?.ignore = false
        selectorNowId = id
    }

    fun selectMain(id: Long) = synchronized(idMap) { selectMainLocked(id) }

    fun triggerWakeup() {
        wakeup.trySend(Unit)
    }

    suspend fun postLastSnapshotSpeed() {
        lastSnapshot?.let { data.notification?.postNotificationSpeedUpdate(it.speed) }
    }

    fun start() {
        val proxy = data.proxy ?: return
        val builder = LoopSnapshotBuilder(
            proxy, this,
            Ref.LongRef(), Ref.LongRef(), Ref.LongRef(), Ref.LongRef(),
            HashMap(),
            TrafficUpdater.TrafficLooperData(tag = TAG_DIRECT),
            Ref.LongRef(),
            DataStore.profileTrafficStatistics,
            Ref.LongRef(),
            DataStore.showDirectSpeed,
            HashMap(),
            false,
        )
        job = scope.launch {
            while (isActive) {
                try {
                    builder.build()?.let {
                        lastSnapshot = it
                        data.notification?.postNotificationSpeedUpdate(it.speed)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logs.w(e)
                }
                val interval = DataStore.speedInterval.toLong().takeIf { it > 0 } ?: 1000L
                withTimeoutOrNull(interval) { wakeup.receive() }
            }
        }
    }

    /** Stores the per-profile counters that changed since they were last stored. */
    fun saveProfileTraffic() {
        for ((id, item) in idMap) {
            if (id <= 0) continue
            if (item.rx != item.lastSavedRx || item.tx != item.lastSavedTx) {
                ProfileManager.updateTraffic(id, item.rx, item.tx)
                item.lastSavedRx = item.rx
                item.lastSavedTx = item.tx
            }
        }
    }

    /** Ends the loop; the session's last counts are stored as the loop would store them. */
    fun stop() {
        job?.cancel()
        job = null
        if (DataStore.profileTrafficStatistics) saveProfileTraffic()
        scope.cancel()
    }
}
