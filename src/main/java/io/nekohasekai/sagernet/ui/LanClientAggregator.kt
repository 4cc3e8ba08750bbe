/*
 * Merges repeated polls of parsed proxy connections, plus optional neighbor-table IPs, into per-IP
 * device state and returns sorted snapshots. Each update call zeroes the active counts, folds in
 * the connections, adds standby entries for hotspot neighbors, derives speeds from the change in
 * totals since the previous call, drops idle or excluded devices and then builds the snapshots.
 * The device map and both cutoffs persist across calls until clear runs. markDeviceDisconnected
 * removes a device and records a cutoff so that older closed connections cannot bring it back.
 * Nothing here synchronizes the maps, so calls must come one at a time.
 */
package io.nekohasekai.sagernet.ui

internal class LanClientAggregator(
    private val idleTimeoutMs: Long = 5_000L,
    private val maxTrackedConnectionsPerDevice: Int = 500,
    private val trafficIdleThresholdMs: Long = 8_000L,
) {
    /**
     * Keyed by normalized IP; results are sorted at the end, so insertion order only matters for
     * iteration.
     */
    private val devices = linkedMapOf<String, DeviceState>()
    /**
     * Per-IP time of the last manual disconnect, used to hide closed connections and neighbor
     * entries from before that moment.
     */
    private val manualDisconnectCutoffs = mutableMapOf<String, Long>()
    /**
     * Zero means no manual refresh has happened yet; otherwise it holds the time of the latest
     * one.
     */
    private var manualRefreshCutoffMs = 0L

    fun clear() {
        devices.clear()
        manualDisconnectCutoffs.clear()
        manualRefreshCutoffMs = 0L
    }

    /**
     * Blank input normalizes to empty and is ignored. A later active connection from the same IP
     * still re-adds the device.
     */
    fun markDeviceDisconnected(ip: String, timeMs: Long = System.currentTimeMillis()) {
        val normalizedIp = LanSharingClientTracker.normalizeIp(ip)
        if (normalizedIp.isEmpty()) return
        devices.remove(normalizedIp)
        manualDisconnectCutoffs[normalizedIp] = timeMs
    }

    fun update(
        connections: List<ParsedLanConnection>,
        neighborIps: Set<String> = emptySet(),
        scanNeighbors: Boolean,
        localIp: String,
        apIp: String,
        localAddresses: Set<String> = emptySet(),
        nowMs: Long = System.currentTimeMillis(),
        manualRefresh: Boolean = false,
        excludedIps: Set<String> = emptySet(),
    ): List<LanClientSnapshot> {
        // The cutoff outlives this call, so closed connections stamped at or before the refresh
        // stay hidden in later polls too.
        if (manualRefresh) {
            manualRefreshCutoffMs = nowMs
        }
        val excludedNormalizedIps = excludedIps
            .mapTo(mutableSetOf()) { ip -> LanSharingClientTracker.normalizeIp(ip) }

        // Counts and IDs are rebuilt from this call's active connections, while traffic, host and
        // time fields carry over.
        for (device in devices.values) {
            device.activeConnections = 0
            device.activeConnIds.clear()
        }

        for (parsed in connections) {
            if (!LanSharingClientTracker.isSharedProxyInbound(parsed.inbound, parsed.inboundType)) {
                continue
            }
            val normalizedIp = LanSharingClientTracker.normalizeIp(parsed.sourceIp)
            if (LanSharingClientTracker.isLocalAddress(normalizedIp, localAddresses, apIp, localIp)) continue
            // A manual refresh drops every closed connection. Otherwise a closed connection
            // expires once it is older than idleTimeoutMs; for example, at now 20000 a timestamp
            // of 14000 is 6000 ms old and is skipped, while a timestamp of 0 passes this test.
            if (!parsed.active) {
                if (manualRefresh) continue
                if (parsed.timestampMs > 0L && nowMs - parsed.timestampMs > idleTimeoutMs) continue
            }
            // Closed connections recorded before a manual refresh or disconnect are ignored
            if (
                !parsed.active &&
                manualRefreshCutoffMs > 0L &&
                (parsed.timestampMs <= 0L || parsed.timestampMs <= manualRefreshCutoffMs)
            ) {
                continue
            }
            val manualCutoff = manualDisconnectCutoffs[normalizedIp] ?: 0L
            if (
                !parsed.active &&
                manualCutoff > 0L &&
                (parsed.timestampMs <= 0L || parsed.timestampMs <= manualCutoff)
            ) {
                continue
            }

            // A new device counts as having traffic at creation, so it starts out traffic-active.
            val device = devices.getOrPut(normalizedIp) {
                DeviceState(normalizedIp, lastTrafficTimeMs = nowMs)
            }
            device.hadProxyActivity = true
            device.isStandbyOnly = false
            device.isHotspot = LanSharingClientTracker.isHotspotClientIp(normalizedIp, scanNeighbors, localIp, apIp)
            if (parsed.active) {
                device.activeConnections++
                if (parsed.id.isNotBlank()) {
                    device.activeConnIds += parsed.id
                    // The traffic time moves only the first time an ID is seen active, not on
                    // every poll where it stays open.
                    if (device.seenActiveConnIds.add(parsed.id)) {
                        device.lastTrafficTimeMs = maxOf(device.lastTrafficTimeMs, nowMs)
                    }
                }
                device.lastSeenTimeMs = maxOf(device.lastSeenTimeMs, nowMs)
            } else {
                // Clamping to nowMs keeps a future timestamp from pushing last-seen ahead of the
                // clock.
                val lastSeenForInactiveConnection = if (parsed.timestampMs > 0L) {
                    minOf(parsed.timestampMs, nowMs)
                } else {
                    nowMs
                }
                device.lastSeenTimeMs = maxOf(device.lastSeenTimeMs, lastSeenForInactiveConnection)
            }

            if (parsed.id.isNotBlank()) {
                // Counters are merged with max, so a repeated or lower reading never shrinks the
                // stored bytes for that ID.
                val prev = device.connTraffic[parsed.id]
                val mergedUpload = if (prev != null) maxOf(prev.first, parsed.upload) else parsed.upload
                val mergedDownload = if (prev != null) maxOf(prev.second, parsed.download) else parsed.download
                device.connTraffic[parsed.id] = mergedUpload to mergedDownload

                // Fold the oldest tracked connections into the archived totals
                while (device.connTraffic.size > maxTrackedConnectionsPerDevice) {
                    val iterator = device.connTraffic.entries.iterator()
                    if (!iterator.hasNext()) break
                    val oldest = iterator.next()
                    device.archivedUpload += oldest.value.first
                    device.archivedDownload += oldest.value.second
                    iterator.remove()
                }
            } else {
                // Without an ID there is no per-connection slot, so the archive takes the larger
                // value rather than adding to it.
                device.archivedUpload = maxOf(device.archivedUpload, parsed.upload)
                device.archivedDownload = maxOf(device.archivedDownload, parsed.download)
            }

            if (parsed.host.isNotBlank()) {
                // A closed connection's host is dated by its timestamp, and on equal times the
                // later connection in the list wins.
                val hostTime = if (parsed.active) nowMs else parsed.timestampMs
                if (device.lastHost.isBlank() || hostTime >= device.lastHostTimeMs) {
                    device.lastHost = parsed.host
                    device.lastHostTimeMs = hostTime
                }
            }
        }

        val observedNeighborIps = mutableSetOf<String>()
        // Neighbor scanning is skipped on a manual refresh, so that pass shows only devices with
        // proxy connections.
        if (scanNeighbors && !manualRefresh) for (ip in neighborIps) {
            val normalizedIp = LanSharingClientTracker.normalizeIp(ip)
            if (LanSharingClientTracker.isLocalAddress(normalizedIp, localAddresses, apIp, localIp)) continue
            if (!LanSharingClientTracker.isHotspotClientIp(normalizedIp, true, localIp, apIp)) {
                continue
            }
            if (excludedNormalizedIps.contains(normalizedIp)) continue
            observedNeighborIps += normalizedIp
            val existing = devices[normalizedIp]
            if (existing == null) {
                val manualCutoff = manualDisconnectCutoffs[normalizedIp] ?: 0L
                // A neighbor disconnected by hand within idleTimeoutMs is not re-added as standby.
                if (manualCutoff > 0L && nowMs - manualCutoff <= idleTimeoutMs) {
                    continue
                }
                devices[normalizedIp] = DeviceState(
                    ip = normalizedIp,
                    lastSeenTimeMs = nowMs,
                    isStandbyOnly = true,
                    isHotspot = true,
                )
            } else if (existing.isStandbyOnly && !existing.hadProxyActivity) {
                existing.lastSeenTimeMs = nowMs
            }
        }

        for (device in devices.values) {
            device.isHotspot = LanSharingClientTracker.isHotspotClientIp(device.ip, scanNeighbors, localIp, apIp)
            val totalUp = device.totalUpload()
            val totalDown = device.totalDownload()
            // Example: totals go from 10000 at time 1000 to 15000 at time 3000, so the upload is
            // 5000 * 1000 / 2000 = 2500 bytes per second. With no earlier sample, prevSampleTimeMs
            // is 0 and the speed is reported as zero.
            if (device.prevSampleTimeMs > 0 && nowMs > device.prevSampleTimeMs) {
                val dtMs = nowMs - device.prevSampleTimeMs
                // Clamping at zero keeps the speed from going negative if a total comes out lower
                // than the previous sample.
                val upDelta = (totalUp - device.prevSampleUpload).coerceAtLeast(0L)
                val downDelta = (totalDown - device.prevSampleDownload).coerceAtLeast(0L)
                device.uploadSpeedBps = upDelta * 1000L / dtMs
                device.downloadSpeedBps = downDelta * 1000L / dtMs
                if (upDelta > 0L || downDelta > 0L) {
                    device.lastTrafficTimeMs = maxOf(device.lastTrafficTimeMs, nowMs)
                }
            } else {
                device.uploadSpeedBps = 0L
                device.downloadSpeedBps = 0L
                if (device.activeConnections > 0 || totalUp > 0L || totalDown > 0L) {
                    device.lastTrafficTimeMs = maxOf(device.lastTrafficTimeMs, nowMs)
                }
            }
            device.prevSampleUpload = totalUp
            device.prevSampleDownload = totalDown
            device.prevSampleTimeMs = nowMs
        }

        val iterator = devices.entries.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next().value
            // A standby entry goes stale when scanning is off or its IP was not in this call's
            // neighbor list.
            val staleStandby = device.isStandbyOnly && (!scanNeighbors || device.ip !in observedNeighborIps)
            // A device with active connections is always kept; otherwise a manual refresh, a stale
            // standby, exclusion or more than idleTimeoutMs since last seen removes it.
            if (
                device.activeConnections == 0 &&
                (
                    manualRefresh ||
                        staleStandby ||
                        device.ip in excludedNormalizedIps ||
                        nowMs - device.lastSeenTimeMs > idleTimeoutMs
                    )
            ) {
                iterator.remove()
            }
        }

        // Order: traffic-active first, then any active connections, then the newest traffic, then
        // the newest sighting, with the IP as the final tie-break.
        return devices.values
            .map { device ->
                LanClientSnapshot(
                    ip = device.ip,
                    activeConnections = device.activeConnections,
                    uploadBytes = device.totalUpload(),
                    downloadBytes = device.totalDownload(),
                    uploadSpeedBps = device.uploadSpeedBps,
                    downloadSpeedBps = device.downloadSpeedBps,
                    lastHost = device.lastHost,
                    lastSeenTime = device.lastSeenTimeMs,
                    isHotspot = device.isHotspot,
                    activeConnectionIds = device.activeConnIds.toList(),
                    isTrafficActive = device.activeConnections > 0 &&
                        nowMs - device.lastTrafficTimeMs <= trafficIdleThresholdMs,
                    lastTrafficTimeMs = device.lastTrafficTimeMs,
                    isStandbyOnly = device.isStandbyOnly,
                )
            }
            .sortedWith(
                compareByDescending<LanClientSnapshot> { it.isTrafficActive }
                    .thenByDescending { it.activeConnections > 0 }
                    .thenByDescending { it.lastTrafficTimeMs }
                    .thenByDescending { it.lastSeenTime }
                    .thenBy { it.ip }
            )
    }

    /**
     * The poll tails' form of update: neighbours count only while the hotspot is on, the hotspot
     * address marks hotspot clients, the Wi-Fi address plain LAN ones, and a forced refresh is the
     * manual one.
     */
    @JvmName("updateFromPoll")
    fun update(
        connections: List<ParsedLanConnection>,
        arpClients: Set<String>,
        hotspotActive: Boolean,
        hotspotIp: String?,
        wifiIp: String?,
        localIps: Set<String>,
        nowMs: Long,
        includeOfflineFromOs: Boolean,
        confirmedUnreachableIps: Set<String>,
    ): List<LanClientSnapshot> = update(
        connections = connections,
        neighborIps = arpClients,
        scanNeighbors = hotspotActive,
        localIp = hotspotIp.orEmpty(),
        apIp = wifiIp.orEmpty(),
        localAddresses = localIps,
        nowMs = nowMs,
        manualRefresh = includeOfflineFromOs,
        excludedIps = confirmedUnreachableIps,
    )

    /**
     * One poll of the sharing screen: reachable neighbours may add standby hotspot clients, and
     * the probe-unreachable ones are left out.
     */
    fun observe(
        isHotspotActive: Boolean,
        connections: List<ParsedLanConnection>,
        currentTimeMs: Long,
        reachableClientIps: Set<String>,
        observedHotspotIp: String?,
        observedWifiIp: String?,
        localInterfaceIps: Set<String>,
        probeReachableIps: Set<String>,
    ): Observation = Observation(
        update(
            connections = connections,
            arpClients = reachableClientIps,
            hotspotActive = isHotspotActive,
            hotspotIp = observedHotspotIp,
            wifiIp = observedWifiIp,
            localIps = localInterfaceIps,
            nowMs = currentTimeMs,
            includeOfflineFromOs = false,
            confirmedUnreachableIps = probeReachableIps,
        ),
    )

    /** What one observe call found: the clients to show, in display order. */
    class Observation(val clients: List<LanClientSnapshot>)

    /**
     * Mutable per-IP state kept between update calls; speeds come from comparing the current
     * totals with the prevSample fields.
     */
    class DeviceState(
        val ip: String,
        var activeConnections: Int = 0,
        val activeConnIds: MutableList<String> = mutableListOf(),
        val seenActiveConnIds: MutableSet<String> = mutableSetOf(),
        val connTraffic: LinkedHashMap<String, Pair<Long, Long>> = linkedMapOf(),
        var archivedUpload: Long = 0L,
        var archivedDownload: Long = 0L,
        var prevSampleUpload: Long = -1L,
        var prevSampleDownload: Long = -1L,
        var prevSampleTimeMs: Long = 0L,
        var uploadSpeedBps: Long = 0L,
        var downloadSpeedBps: Long = 0L,
        var lastHost: String = "",
        var lastHostTimeMs: Long = 0L,
        var lastSeenTimeMs: Long = 0L,
        var lastTrafficTimeMs: Long = 0L,
        var hadProxyActivity: Boolean = false,
        var isStandbyOnly: Boolean = false,
        var isHotspot: Boolean = false,
    ) {
        /**
         * The total is the archived bytes plus the live per-connection counters, so folding an
         * entry into the archive leaves it unchanged.
         */
        fun totalUpload(): Long = archivedUpload + connTraffic.values.sumOf { it.first }
        fun totalDownload(): Long = archivedDownload + connTraffic.values.sumOf { it.second }
    }
}
