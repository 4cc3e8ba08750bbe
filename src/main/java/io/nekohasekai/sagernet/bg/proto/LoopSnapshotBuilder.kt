/*
 * Builds one tick of the traffic loop. On the first call it seeds per-profile counters and creates
 * the updater. It then polls stats, folds balancer members into their leaders, sums main and
 * direct rates and totals, and turns cumulative byte counts into deltas for the stats recorders.
 * The Ref and map constructor arguments are owned by the caller and carry baselines across ticks,
 * so every build call must receive the same objects for deltas to stay correct. Results are
 * persisted on timers and broadcast to callbacks registered with id 2. A change of active outbound
 * refreshes the notification title and sends a selector update.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.aidl.TrafficDataBatch
import io.nekohasekai.sagernet.bg.ActiveOutboundTracker
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LiveStatsRecorder
import io.nekohasekai.sagernet.bg.TrafficStatsRecorder
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.clearCache
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * ループ 1 回分のスナップショットを構築して返す (設定がなければ null)
 */
internal class LoopSnapshotBuilder(
    private val proxy: ProxyInstance,
    private val looper: TrafficLooper,
    private val prevMainRx: Ref.LongRef,
    private val prevMainTx: Ref.LongRef,
    private val prevBypassRx: Ref.LongRef,
    private val prevBypassTx: Ref.LongRef,
    private val prevProfileBytes: HashMap<Long, Pair<Long, Long>>,
    private val itemBypass: TrafficUpdater.TrafficLooperData,
    private val lastAppDrainMs: Ref.LongRef,
    private val profileTrafficStatistics: Boolean,
    private val lastFlushTime: Ref.LongRef,
    private val showDirectSpeed: Boolean,
    private val profileMetaCache: HashMap<Long, Pair<String, String>>,
    private val becameForeground: Boolean,
) {
    /**
     * Cancellation is checked right after polling, so a cancelled loop stops before it records,
     * persists or broadcasts anything from that tick.
     */
    suspend fun build(): TrafficLooper.LoopSnapshot? {
        // Without a config nothing runs, including updater creation, so the setup branch runs on
        // the first tick that does have a config.
        val config = proxy.safeConfig ?: return null
        val balancerMap = config.balancerMemberMap

        // 1) トラフィッカー lifecycle
        if (looper.trafficUpdater == null) {
            // 初回: 累積ベースラインをリセットし、集計対象を登録する
            prevMainRx.element = 0L; prevMainTx.element = 0L
            prevBypassRx.element = 0L; prevBypassTx.element = 0L
            // Clearing the per-profile baselines makes each profile's first delta equal its whole
            // session cost so far.
            prevProfileBytes.clear()
            looper.idMap.clear()
            looper.tagMap.clear()
            // Key -1 holds the bypass item; later loops skip ids <= 0, so it never counts toward
            // main or per-profile totals.
            looper.idMap[-1L] = itemBypass
            // "proxy" and "bypass" are always queried in addition to every tag in trafficMap.
            val outboundTags = hashSetOf("proxy", "bypass")
            for ((tag, entities) in config.trafficMap) {
                outboundTags.add(tag)
                for (entity in entities) {
                    // Base and last-saved values start at the stored entity counters, so tx -
                    // txBase measures only this session; e.g. stored rx 1000, polled rx 1500 gives
                    // 500. With a selector group every entity starts ignored for rate sums before
                    // selectMainLocked runs; otherwise only balancer members are un-ignored below.
                    val data = TrafficUpdater.TrafficLooperData(
                        tag = tag,
                        tx = entity.tx,
                        rx = entity.rx,
                        txBase = entity.tx,
                        rxBase = entity.rx,
                        ignore = config.selectorGroupId >= 0L,
                        lastSavedRx = entity.rx,
                        lastSavedTx = entity.tx,
                    )
                    looper.idMap[entity.id] = data
                    // When several entities share a tag, tagMap keeps the last one registered.
                    looper.tagMap[tag] = data
                    Logs.d("traffic count $tag to ${entity.id}")
                }
            }
            if (config.selectorGroupId >= 0L) {
                looper.selectMainLocked(config.mainEntId)
            } else {
                for (proxyList in balancerMap.values) {
                    for (proxyId in proxyList) {
                        looper.idMap[proxyId]?.ignore = false
                    }
                }
            }
            // The updater gets the item list as it stands now; entries added to idMap later are
            // not in that list.
            looper.trafficUpdater =
                TrafficUpdater(proxy.box, looper.idMap.values.toList())
            // The stats query receives the tag set joined by newlines.
            proxy.box.v2rayStats = outboundTags.joinToString("\n")
        }

        // 2) ポーリング
        looper.trafficUpdater!!.updateAll()
        coroutineContext.ensureActive()

        // 3) バランサー群の集計
        for ((leaderId, memberIds) in balancerMap) {
            // A leader's rates and counters are replaced by the sum of its members, e.g. members
            // with rx - rxBase of 200 and 50 give leader.rx = rxBase + 250.
            val leader = looper.idMap[leaderId] ?: continue
            val members = memberIds.filterNot {
                it == leaderId
            }.mapNotNull { looper.idMap[it] }
            if (members.isEmpty()) continue

            var txRate = 0L
            var rxRate = 0L
            var txDelta = 0L
            var rxDelta = 0L

            var hasDelta = false

            for (item in members) {
                if (item === leader) continue
                txRate += item.txRate
                rxRate += item.rxRate
                txDelta += item.tx - item.txBase
                rxDelta += item.rx - item.rxBase
                if (item.hasTrafficDelta) hasDelta = true
            }

            // When every member is idle, the leader keeps its own polled values unchanged.
            if (txRate <= 0 && rxRate <= 0 && txDelta <= 0 && rxDelta <= 0) {
                if (leader.tag != "proxy") looper.selectorNowId
                continue
            }

            leader.txRate = txRate
            leader.rxRate = rxRate
            leader.tx = leader.txBase + txDelta
            leader.rx = leader.rxBase + rxDelta
            // This only sets the flag, never clears it.
            if (hasDelta) leader.hasTrafficDelta = true
        }

        // メイン系統の集計 (バランサーのメンバーは除外)
        var totalTx = 0L
        var totalRx = 0L
        var totalTxTotal = 0L
        var totalRxTotal = 0L
        // Balancer members are excluded from the main totals because their traffic is already
        // counted through their leader; otherwise it would be counted twice.
        val groupMembers = buildSet {
            for ((leaderId, memberIds) in balancerMap) {
                addAll(memberIds.filterNot { it == leaderId })
            }
        }
        for ((id, item) in looper.idMap) {
            if (id <= 0L) continue
            if (id in groupMembers) continue
            // Ignored items still add to the cumulative totals, but not to the current rates.
            if (!item.ignore) {
                totalTx += item.txRate
                totalRx += item.rxRate
            }
            totalTxTotal += item.tx - item.txBase
            totalRxTotal += item.rx - item.rxBase
        }

        // 4) 速度記録
        val dtMs = System.currentTimeMillis()
        // One timestamp serves both interval checks below.
        LiveStatsRecorder.record(
            rx = totalRx,
            tx = totalTx,
            directRx = itemBypass.rxRate,
            directTx = itemBypass.txRate,
            box = proxy.box,
        )

        // 4b) メイン / 直結の累積デルタ
        val mainDeltaRx = if (totalRxTotal >= prevMainRx.element) totalRxTotal - prevMainRx.element else 0L
        val mainDeltaTx = if (totalTxTotal >= prevMainTx.element) totalTxTotal - prevMainTx.element else 0L
        prevMainRx.element = totalRxTotal
        prevMainTx.element = totalTxTotal

        val bypassRxTotal = itemBypass.rx
        val bypassTxTotal = itemBypass.tx
        val bypassDeltaRx =
            if (bypassRxTotal >= prevBypassRx.element) bypassRxTotal - prevBypassRx.element else 0L
        val bypassDeltaTx =
            if (bypassTxTotal >= prevBypassTx.element) bypassTxTotal - prevBypassTx.element else 0L
        prevBypassRx.element = bypassRxTotal
        prevBypassTx.element = bypassTxTotal
        TrafficStatsRecorder.recordTrafficDelta(
            mainDeltaRx, mainDeltaTx, bypassDeltaRx, bypassDeltaTx
        )

        // 4b2) プロファイル別累積デルタ
        // バランサーのリーダーは累積からメンバー分を差し引いて実効値を求める。
        val balancerIds = balancerMap.keys
        // メンバー id → バランサー表示名の逆引き表
        val memberBalancerName = HashMap<Long, String>()
        // Each leader's name comes from a linear search over the flattened trafficMap; leaders
        // with blank names get no label.
        for ((leaderId, ids) in balancerMap) {
            val balancerName = config.trafficMap.values.flatten()
                .firstOrNull { it.id == leaderId }?.displayName() ?: ""
            if (balancerName.isBlank()) continue
            for (memberId in ids) {
                // Nested leaders are skipped so they keep their own label instead of their
                // parent's.
                if (memberId == leaderId || memberId in balancerIds) continue
                memberBalancerName[memberId] = balancerName
            }
        }
        for ((id, item) in looper.idMap) {
            if (id <= 0L) continue
            // Cost is session bytes, clamped at zero.
            var costRx = (item.rx - item.rxBase).coerceAtLeast(0)
            var costTx = (item.tx - item.txBase).coerceAtLeast(0)
            if (id in balancerIds) {
                // リーダーの累積からメンバー分を控除する
                var memberRx = 0L
                var memberTx = 0L
                for (mid in balancerMap[id].orEmpty()) {
                    if (mid == id || mid in balancerIds) continue
                    val m = looper.idMap[mid] ?: continue
                    memberRx += (m.rx - m.rxBase).coerceAtLeast(0)
                    memberTx += (m.tx - m.txBase).coerceAtLeast(0)
                }
                // E.g. a leader with 1000 session rx and members totalling 600 is charged 400.
                costRx = (costRx - memberRx).coerceAtLeast(0)
                costTx = (costTx - memberTx).coerceAtLeast(0)
            }
            // The stored pair is the previous cost, so a first sighting counts the whole cost and
            // a drop counts zero.
            val prev = prevProfileBytes[id]
            val dRx = when {
                prev == null -> costRx
                costRx >= prev.first -> costRx - prev.first
                else -> 0L
            }
            val dTx = when {
                prev == null -> costTx
                costTx >= prev.second -> costTx - prev.second
                else -> 0L
            }
            prevProfileBytes[id] = costRx to costTx
            if (dRx > 0 || dTx > 0) {
                // Name and label are computed once per id and cached for the map's lifetime. The
                // lookup falls back to the database when the id is not in trafficMap. A protocol
                // "A" inside balancer "B" becomes "A · B".
                val meta = profileMetaCache.getOrPut(id) {
                    val ent = config.trafficMap.values.flatten().firstOrNull { it.id == id }
                        ?: SagerDatabase.proxyDao.getById(id)
                    var protocol = ent?.displayType() ?: ""
                    val balancerLabel = memberBalancerName[id]
                    protocol = when {
                        !balancerLabel.isNullOrBlank() && protocol.isNotBlank() -> "$protocol · $balancerLabel"
                        !balancerLabel.isNullOrBlank() -> balancerLabel
                        else -> protocol
                    }
                    (ent?.displayName() ?: "") to protocol
                }
                TrafficStatsRecorder.recordProfileDelta(id, meta.first, meta.second, dRx, dTx)
            }
        }

        // 4c) アプリ別トラフィックデルタ (5秒間隔)
        if (dtMs - lastAppDrainMs.element >= 5000L) {
            lastAppDrainMs.element = dtMs
            runCatching { proxy.box.drainAppTrafficDeltaJSON() }
                .getOrNull()?.let { TrafficStatsRecorder.recordAppDeltasJson(it) }
        }

        // 4d) DB への書き込み
        TrafficStatsRecorder.flushToDb(false)

        // 4e) プロファイルトラフィック統計永続化 (10秒間隔)
        if (profileTrafficStatistics && dtMs - lastFlushTime.element >= 10000) {
            lastFlushTime.element = dtMs
            looper.saveProfileTraffic()
        }

        // 4f) プロファイルトラフィックスナップショット
        val trafficSnapshot = mutableListOf<TrafficData>()
        if (profileTrafficStatistics) {
            for ((id, item) in looper.idMap) {
                if (id <= 0) continue
                // An item is sent only when it changed, or when the app just became foreground and
                // the item has any traffic, so the UI receives full state after returning.
                if (!item.hasTrafficDelta && !(becameForeground && (item.tx + item.rx) > 0)) continue
                trafficSnapshot.add(
                    TrafficData(
                        id = id,
                        tx = item.tx,
                        rx = item.rx,
                    )
                )
            }
        }

        // 4g) 速度とトラフィックを AIDL コールバックで配信
        val snapshot = TrafficLooper.LoopSnapshot(
            speed = SpeedDisplayData(
                txRate = totalTx,
                rxRate = totalRx,
                directTxRate = if (showDirectSpeed) itemBypass.txRate else 0L,
                directRxRate = if (showDirectSpeed) itemBypass.rxRate else 0L,
                txTotal = totalTxTotal,
                rxTotal = totalRxTotal,
            ),
            trafficUpdates = trafficSnapshot,
        )

        // Broadcasting happens only while connected and when some callback has id 2. Callbacks
        // with other ids are skipped inside the broadcast.
        if (looper.data.state == BaseService.State.Connected &&
            looper.data.binder.callbackIdMap.containsValue(2)
        ) {
            looper.data.binder.broadcast { cb ->
                if (looper.data.binder.callbackIdMap[cb] == 2) {
                    cb.cbSpeedUpdate(snapshot.speed)
                    if (snapshot.trafficUpdates.isNotEmpty()) {
                        // The chunk size equals the list size, so each tick sends a single batch.
                        for (chunk in snapshot.trafficUpdates.chunked(snapshot.trafficUpdates.size)) {
                            cb.cbTrafficUpdate(
                                TrafficDataBatch(ArrayList(chunk))
                            )
                        }
                    }
                }
            }
        }

        // 5) アクティブ出口の検知と通知の動的更新
        val prevLeafId = ActiveOutboundTracker.activeLeafProfileId
        val prevLeafName = ActiveOutboundTracker.activeLeafProfileName
        if (ActiveOutboundTracker.checkAndUpdate(looper.data)) {
            LandingIpManager.clearCache()
            // 現在の出口の表示名
            val activeLabel = ActiveOutboundTracker.getActiveLeafNodeDisplay(proxy.profile)
                ?: proxy.profile.displayName()
            // It counts as a first detection only when there was no previous leaf id and the
            // profile type is 25; otherwise it is logged as a switch from prevLeafName.
            if (prevLeafId <= 0L && proxy.profile.type == 25) {
                // 初回検知
                LiveStatsRecorder.updateCurrentLeafOnInit(proxy.profile.displayName(), activeLabel)
            } else {
                // 出口の切り替えを記録する
                LiveStatsRecorder.switched(activeLabel, prevLeafName)
            }
            // The new title is stored on the proxy and pushed to the notification if one exists.
            val newTitle = ActiveOutboundTracker.formatNotificationTitle(proxy.profile)
            proxy.displayProfileName = newTitle
            // After this, every callback receives the selector update, whatever its id.
            looper.data.notification?.refresh(newTitle)

            // セレクターの更新を配信
            looper.data.binder.broadcast { cb ->
                cb.cbSelectorUpdate(proxy.profile.id)
            }
        }
        // The snapshot is returned even when no callback received it.
        return snapshot
    }
}
