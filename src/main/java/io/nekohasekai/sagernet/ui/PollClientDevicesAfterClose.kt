/*
 * Completes a poll that closed zombie connections, dropping the result if the activity is gone or
 * a newer poll has begun.
 */
package io.nekohasekai.sagernet.ui

import kotlin.collections.emptySet

/**
 * 关闭僵尸连接后：把相关设备标记为离线，再用关闭后的连接列表重新聚合并渲染。
 */
internal fun pollClientDevicesAfterClose(
    activity: LanSharingActivity,
    generation: Long,
    zombieMap: Map<String, List<String>>,
    freshAfterClose: List<ParsedLanConnection>,
    liveHotspotActive: Boolean,
    hotspotIp: String?,
    wifiIp: String?,
    localIps: Set<String>,
    confirmedUnreachable: HashSet<String>,
) {
    if (activity.isFinishing || activity.isDestroyed) return
    // A different generation means a later poll owns the display, so this stale result must not
    // overwrite it.
    if (generation != activity.pollGeneration.get()) return
    val now = System.currentTimeMillis()
    // Only the ip keys of zombieMap are used, and every mark shares the same timestamp that is
    // later passed to update.
    for (ip in zombieMap.keys) {
        activity.clientAggregator.markDeviceDisconnected(ip, now)
    }
    // ARP clients are always empty and OS offline entries always included here, unlike
    // refreshClientDisplayList, which passes ARP data only with the hotspot live and offline
    // inclusion off.
    val finalDisplay = activity.clientAggregator.update(
        connections = freshAfterClose,
        arpClients = emptySet(),
        hotspotActive = liveHotspotActive,
        hotspotIp = hotspotIp,
        wifiIp = wifiIp,
        localIps = localIps,
        nowMs = now,
        includeOfflineFromOs = true,
        confirmedUnreachableIps = confirmedUnreachable,
    )
    activity.renderClientDevices(finalDisplay)
}
