/*
 * Ends a single poll by turning parsed connections and neighbour data into the rendered device
 * list, behind the same finishing and generation guards used after closing zombies.
 */
package io.nekohasekai.sagernet.ui

import kotlin.collections.emptyList
import kotlin.collections.emptySet

/**
 * 单次轮询尾部：热点状态变化时 [refreshNetworkInfo]，再聚合并 [renderClientDevices]。
 *
 * @return 已渲染的 [LanClientSnapshot] 列表；poll generation 或 Activity 已失效时返回空列表
 */
internal fun refreshClientDisplayList(
    activity: LanSharingActivity,
    generation: Long,
    liveHotspotActive: Boolean,
    prevHotspotActive: Boolean,
    connections: List<ParsedLanConnection>,
    includeOfflineFromOs: Boolean,
    arpClients: Set<String>,
    hotspotIp: String?,
    wifiIp: String?,
    localIps: Set<String>,
    nowMs: Long,
    neighUnreachable: Set<String>,
): List<LanClientSnapshot> {
    if (activity.isFinishing || activity.isDestroyed) return emptyList()
    // pollGeneration is compared with the value captured when this poll started; if another poll
    // began since, this one renders nothing.
    if (generation != activity.pollGeneration.get()) return emptyList()
    // Network info is refreshed only when hotspot state flips, for example true before and false
    // now, and this happens before the aggregator update.
    if (liveHotspotActive != prevHotspotActive) {
        activity.refreshNetworkInfo()
    }
    // With the hotspot on but includeOfflineFromOs true, the ARP set is dropped; it counts only
    // when the hotspot is live and OS offline entries are excluded.
    val display = activity.clientAggregator.update(
        connections = connections,
        arpClients = if (liveHotspotActive && !includeOfflineFromOs) arpClients else emptySet(),
        hotspotActive = liveHotspotActive,
        hotspotIp = hotspotIp,
        wifiIp = wifiIp,
        localIps = localIps,
        nowMs = nowMs,
        includeOfflineFromOs = includeOfflineFromOs,
        confirmedUnreachableIps = neighUnreachable,
    )
    activity.renderClientDevices(display)
    return display
}
