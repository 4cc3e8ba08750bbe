/*
 * Turns raw network diagnostics into lists of LAN clients and proxy connections for the sharing
 * screen. Neighbor-table and ARP-table text is split into client IP sets, and connection JSON in
 * two shapes is read into ParsedLanConnection lists. Every address is passed through normalizeIp
 * before it is compared, so the local-address filters, subnet matching and zombie lookups all work
 * on the same canonical form. findStaleHotspotZombieConnectionIds then combines client snapshots
 * with the zombie IPs from parseIpNeighbors to choose which connection ids to report per IP.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONArray
import org.json.JSONObject

internal object LanSharingClientTracker {
    /**
     * Returns, in snapshot order, each chosen IP mapped to its active connection ids. With
     * hotspotOnly false, every hotspot candidate that has connections is returned and the zombie
     * test is ignored. With hotspotOnly true, only snapshots flagged isHotspot qualify, and they
     * must also be zombies. Example: nowMs 20000 and lastTrafficTimeMs 10000 give an idle time of
     * 10000, which is at least 8000, so the snapshot counts as a zombie if its IP is in zombieIps
     * and no traffic is active.
     */
    fun findStaleHotspotZombieConnectionIds(
        snapshots: List<LanClientSnapshot>,
        hotspotOnly: Boolean,
        localAddress: String?,
        wifiAddress: String?,
        zombieIps: Set<String>,
        nowMs: Long,
        idleThresholdMs: Long = 8000L,
    ): Map<String, List<String>> {
        if (snapshots.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, List<String>>()
        snapshots.forEach { snapshot ->
            if (snapshot.activeConnectionIds.isEmpty()) return@forEach
            // The subnet guess is skipped in hotspotOnly mode, so only the explicit flag counts
            // there.
            val hotspotCandidate = snapshot.isHotspot || (
                !hotspotOnly && isLikelyHotspotSubnet(snapshot.ip, localAddress, wifiAddress)
            )
            if (!hotspotCandidate) return@forEach
            val zombieByIp = zombieIps.contains(snapshot.ip) &&
                nowMs - snapshot.lastTrafficTimeMs >= idleThresholdMs &&
                !snapshot.isTrafficActive
            if (hotspotOnly && !zombieByIp) return@forEach
            result[snapshot.ip] = snapshot.activeConnectionIds
        }
        return result
    }

    /**
     * A blank host gives an empty string, and a blank port or port "0" gives the bare host. An
     * unbracketed IPv6 host is wrapped in brackets, so "::1" with "443" becomes "[::1]:443".
     */
    fun formatHostPort(host: String, port: String): String {
        val h = host.trim()
        val p = port.trim()
        if (h.isEmpty()) return ""
        if (p.isEmpty() || p == "0") return h
        return if (h.contains(':') && !h.startsWith("[")) "[$h]:$p" else "$h:$p"
    }

    fun isHotspotClientIp(
        ip: String,
        hotspotEnabled: Boolean,
        localAddress: String?,
        wifiAddress: String?,
    ): Boolean {
        if (!hotspotEnabled) return false
        return isLikelyHotspotSubnet(ip, localAddress, wifiAddress)
    }

    fun isLikelyHotspotSubnet(
        ip: String,
        localAddress: String?,
        wifiAddress: String?,
    ): Boolean {
        val normalized = normalizeIp(ip)
        if (normalized.isEmpty()) return false
        val normalizedLocal = localAddress?.let(::normalizeIp).orEmpty()
        // A match on the local address wins before the wifi check, so an IP in both subnets counts
        // as a hotspot client.
        if (normalizedLocal.contains('.') && normalized.startsWith(normalizedLocal.substringBeforeLast('.') + ".")) {
            return true
        }
        val normalizedWifi = wifiAddress?.let(::normalizeIp).orEmpty()
        // An IP in the wifi subnet is treated as an ordinary LAN client, even if it would match
        // one of the fixed prefixes below.
        if (normalizedWifi.contains('.') && normalized.startsWith(normalizedWifi.substringBeforeLast('.') + ".")) {
            return false
        }
        return normalized.startsWith("192.168.43.") ||
            normalized.startsWith("192.168.44.") ||
            normalized.startsWith("192.168.49.") ||
            normalized.startsWith("192.168.50.") ||
            normalized.startsWith("172.20.10.")
    }

    /**
     * An empty or unparseable address counts as local, so both neighbor parsers drop such rows.
     */
    fun isLocalAddress(
        address: String,
        localAddresses: Set<String> = emptySet(),
        extraAddress1: String? = null,
        extraAddress2: String? = null,
    ): Boolean {
        val normalized = normalizeIp(address)
        if (normalized.isEmpty()) return true
        if (normalized == "127.0.0.1" ||
            normalized == "::1" ||
            normalized == "0.0.0.0" ||
            normalized == "::" ||
            normalized.equals("localhost", ignoreCase = true)
        ) {
            return true
        }
        if (normalized.startsWith("127.")) return true
        if (normalized.startsWith("172.19.0.")) return true
        if (normalized.startsWith("fdfe:dcba:9876:")) return true
        // A null or blank extra address is skipped, so it can never match an empty normalized
        // value.
        if (extraAddress1?.let(::normalizeIp).orEmpty().isNotEmpty() &&
            normalized == normalizeIp(extraAddress1!!)
        ) {
            return true
        }
        if (extraAddress2?.let(::normalizeIp).orEmpty().isNotEmpty() &&
            normalized == normalizeIp(extraAddress2!!)
        ) {
            return true
        }
        return localAddresses.any { local ->
            val normalizedLocal = normalizeIp(local)
            normalizedLocal.isNotEmpty() && normalized == normalizedLocal
        }
    }

    /**
     * A "tun" prefix on either field rejects the inbound first, even when the other field says
     * mixed, http or socks. Matching ignores case and surrounding whitespace.
     */
    fun isSharedProxyInbound(inbound: String, type: String): Boolean {
        val lowerInbound = inbound.trim().lowercase()
        val lowerType = type.trim().lowercase()
        if (lowerInbound.isEmpty() && lowerType.isEmpty()) return false
        if (lowerInbound.startsWith("tun") || lowerType.startsWith("tun")) return false
        return lowerInbound.startsWith("mixed") ||
            lowerType.startsWith("mixed") ||
            lowerInbound.startsWith("http") ||
            lowerType.startsWith("http") ||
            lowerInbound.startsWith("socks") ||
            lowerType.startsWith("socks")
    }

    fun normalizeIp(raw: String): String {
        var ip = raw.trim()
        if (ip.isEmpty()) return ""
        if (ip.startsWith("[") && ip.endsWith("]") && ip.length >= 2) {
            ip = ip.substring(1, ip.length - 1).trim()
        }
        val scopeIndex = ip.indexOf('%')
        // The index must be greater than zero, so a string that starts with '%' keeps its leading
        // '%'.
        if (scopeIndex > 0) {
            ip = ip.substring(0, scopeIndex).trim()
        }
        if (ip.startsWith("::ffff:", ignoreCase = true)) {
            val mapped = ip.substring("::ffff:".length)
            if (mapped.contains('.')) return mapped
        }
        // IPv6 text is lowercased so that equality and prefix checks do not depend on case.
        return if (ip.contains(':')) ip.lowercase() else ip
    }

    /**
     * Any malformed JSON makes the whole call return an empty list, not a partial one. Entries
     * without an object or without metadata are skipped.
     */
    fun parseClashConnectionsJson(json: String, nowMs: Long): List<ParsedLanConnection> {
        if (json.isBlank()) return emptyList()
        return try {
            val root = JSONObject(json)
            val connections = root.optJSONArray("connections") ?: return emptyList()
            buildList(connections.length()) {
                for (i in 0 until connections.length()) {
                    val connection = connections.optJSONObject(i) ?: continue
                    val metadata = connection.optJSONObject("metadata") ?: continue
                    val fullType = metadata.optString("type").trim()
                    // Takes the text after the first slash, or the whole type when it has no
                    // slash.
                    val shortType = fullType.substringAfter("/", fullType)
                    // Falls back from host, to destinationHost, to destinationIP, using the first
                    // one that is not blank.
                    val host = metadata.optString("host").ifBlank {
                        metadata.optString("destinationHost").ifBlank {
                            metadata.optString("destinationIP")
                        }
                    }
                    add(
                        ParsedLanConnection(
                            id = connection.optString("id"),
                            sourceIp = metadata.optString("sourceIP"),
                            inbound = shortType,
                            inboundType = fullType,
                            host = formatHostPort(host, metadata.optString("destinationPort")),
                            upload = connection.optLong("upload", 0L).coerceAtLeast(0L),
                            download = connection.optLong("download", 0L).coerceAtLeast(0L),
                            active = true,
                            timestampMs = nowMs,
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns a pair of active IPs and zombie IPs, each in first-seen order. The first field of a
     * row is the IP and the last field is the state. States other than the listed ones are
     * ignored, and an IP listed twice with different states can land in both sets.
     */
    fun parseIpNeighbors(
        output: String,
        localAddresses: Set<String> = emptySet(),
        localAddress: String? = null,
        wifiAddress: String? = null,
    ): Pair<Set<String>, Set<String>> {
        if (output.isBlank()) return emptySet<String>() to emptySet()
        val active = linkedSetOf<String>()
        val zombies = linkedSetOf<String>()

        output.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            val parts = line.split(Regex("""\s+"""))
            if (parts.size < 3) return@forEach
            val ip = normalizeIp(parts[0])
            if (ip.isEmpty() || isLocalAddress(ip, localAddresses, localAddress, wifiAddress)) return@forEach
            when (parts.last().uppercase()) {
                "INCOMPLETE", "FAILED" -> zombies += ip
                "REACHABLE", "DELAY", "PROBE" -> active += ip
            }
        }
        return active to zombies
    }

    fun parseNativeConnectionsJson(json: String, nowMs: Long): List<ParsedLanConnection> {
        if (json.isBlank()) return emptyList()
        return try {
            val root = JSONObject(json)
            // Open connections are added before closed ones, and each array passes its own default
            // for the active flag.
            buildList {
                appendNativeArray(root.optJSONArray("connections"), true, nowMs, this)
                appendNativeArray(root.optJSONArray("closedConnections"), false, nowMs, this)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Expects rows whose first field is the IP, third field the hex flags and fourth field the MAC
     * address. The header row, whose first field is "IP", and rows with fewer than four fields are
     * skipped.
     */
    fun parseValidArpClients(
        output: String,
        localAddresses: Set<String> = emptySet(),
        localAddress: String? = null,
        wifiAddress: String? = null,
    ): Set<String> {
        if (output.isBlank()) return emptySet()
        return buildSet {
            output.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach
                val parts = line.split(Regex("""\s+"""))
                if (parts.size < 4 || parts[0] == "IP") return@forEach
                val ip = normalizeIp(parts[0])
                val flags = parseHexFlags(parts[2])
                val mac = parts[3]
                // ARP flag 0x2 marks a completed (resolved) entry
                if (ip.isEmpty() || flags and 0x2 == 0 || mac == "00:00:00:00:00:00" || isLocalAddress(ip, localAddresses, localAddress, wifiAddress)) {
                    return@forEach
                }
                add(ip)
            }
        }
    }

    private fun appendNativeArray(
        connections: JSONArray?,
        sessionActive: Boolean,
        nowMs: Long,
        target: MutableList<ParsedLanConnection>,
    ) {
        if (connections == null) return
        for (i in 0 until connections.length()) {
            val connection = connections.optJSONObject(i) ?: continue
            val host = connection.optString("host").ifBlank {
                connection.optString("destinationIP")
            }
            val port = connection.optInt("port", 0)
            // A missing or non-positive port becomes an empty string, so formatHostPort returns
            // the bare host.
            val portText = if (port > 0) port.toString() else ""
            // A per-entry "active" value overrides the default set for the array.
            val active = connection.optBoolean("active", sessionActive)
            val startMs = connection.optLong("startMs", 0L)
            val closedMs = connection.optLong("closedMs", 0L)
            target.add(
                ParsedLanConnection(
                    id = connection.optString("id"),
                    sourceIp = connection.optString("sourceIP"),
                    inbound = connection.optString("inbound"),
                    inboundType = connection.optString("inboundType"),
                    host = formatHostPort(host, portText),
                    upload = connection.optLong("upload", 0L).coerceAtLeast(0L),
                    download = connection.optLong("download", 0L).coerceAtLeast(0L),
                    active = active,
                    timestampMs = when {
                        !active && closedMs > 0L -> closedMs
                        startMs > 0L -> startMs
                        else -> nowMs
                    },
                ),
            )
        }
    }

    /**
     * Accepts hex with or without an "0x" prefix, so "0x2" and "2" both give 2. Unparseable text
     * gives 0, which fails the completed-entry test, so that row is dropped.
     */
    private fun parseHexFlags(value: String): Int = try {
        val clean = value.trim()
        if (clean.startsWith("0x", ignoreCase = true)) {
            clean.substring(2).toInt(16)
        } else {
            clean.toInt(16)
        }
    } catch (_: Exception) {
        0
    }
}
