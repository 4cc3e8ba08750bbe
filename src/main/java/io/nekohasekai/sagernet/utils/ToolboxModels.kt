/*
 * Turns JSON strings from the app's network tools into model objects, and turns those models into
 * plain-text reports. Each parse function copes with bad input: blank text gives null, an empty
 * list or a default model, and any exception thrown while reading the JSON is caught by
 * runCatching and mapped the same way. Missing fields fall back to fixed defaults. Several
 * latency, loss and port-preservation values use -1 as an "absent" marker, which the format
 * functions later test with >= 0 or a when branch. Format functions build text with buildString
 * and trim the result, and they share small helpers for IP literals, host:port splitting and byte
 * sizes.
 */
package io.nekohasekai.sagernet.utils

import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state: every function depends only on its arguments, so calls may come in any order and
 * repeated calls with the same input give the same result.
 */
object ToolboxModels {

    /**
     * Maps a NAT type code to a display label; formatNatTestReport prints this as the first report
     * line, and any code not listed falls to the last branch.
     */
    fun natTypeLabel(natType: String): String = when (natType) {
        "open" -> "开放网络 (Open Internet)"
        "cone" -> ""
        "full-cone" -> ""
        "restricted" -> "受限锥型 NAT (Restricted Cone / NAT 2)"
        "port-restricted" -> ""
        "symmetric" -> "对称型 NAT (Symmetric / NAT 4)"
        "blocked" -> "UDP 被阻断 (Blocked)"
        else -> "未知 (Unknown)"
    }

    /**
     * Gives a longer explanation for the same type codes that natTypeLabel handles; unmatched
     * codes get the generic "cannot determine" text.
     */
    fun natTypeDescription(natType: String): String = when (natType) {
        "open" -> ""
        "cone" -> ""
        "full-cone" -> ""
        "restricted" -> ""
        "port-restricted" -> "仅曾通信过的外部 IP 与端口可回包，常规家庭宽带常见类型，多数直连正常。"
        "symmetric" -> ""
        "blocked" -> ""
        else -> "暂无法确定 NAT 类型。"
    }

    /**
     * Labels a NAT mapping or filtering behaviour string; formatNatTestReport passes both fields
     * through this one function, so the two lines share one vocabulary.
     */
    fun natBehaviorLabel(behavior: String): String = when (behavior) {
        "independent" -> "端点无关 (Endpoint-Independent)"
        "address" -> "地址相关 (Address-Dependent)"
        "dependent" -> "端点相关 (Endpoint-Dependent)"
        "address-port" -> "地址和端口相关 (Address & Port-Dependent)"
        else -> ""
    }

    /**
     * Parses one speed-test progress snapshot. Blank input, an object with no keys and any JSON
     * error all yield null, so a caller can treat null as "no state yet".
     */
    fun parseSpeedTestState(json: String): SpeedTestStateModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            // runCatching is inline, so this return leaves parseSpeedTestState itself with null
            // instead of producing a Result; an empty {} snapshot is treated like blank input.
            if (root.length() == 0) return null
            val server = root.optJSONObject("server")
            // A missing samples array becomes an empty one, so the loop runs zero times. An entry
            // that cannot be read as a number is stored as 0.0 instead of being skipped, which
            // keeps the list the same length as the array.
            val samples = root.optJSONArray("samples") ?: JSONArray()
            val sampleValues = ArrayList<Double>(samples.length())
            for (sampleIndex in 0 until samples.length()) {
                sampleValues.add(samples.optDouble(sampleIndex, 0.0))
            }
            // The download and upload series are read the same way and kept apart from the
            // combined samples list.
            val download = root.optJSONArray("download-samples") ?: JSONArray()
            val downloadValues = ArrayList<Double>(download.length())
            for (sampleIndex in 0 until download.length()) {
                downloadValues.add(download.optDouble(sampleIndex, 0.0))
            }
            val upload = root.optJSONArray("upload-samples") ?: JSONArray()
            val uploadValues = ArrayList<Double>(upload.length())
            for (sampleIndex in 0 until upload.length()) {
                uploadValues.add(upload.optDouble(sampleIndex, 0.0))
            }
            // Absent latency, jitter and loaded-latency values default to -1.0, which
            // formatSpeedTestReport reads as "not measured"; absent speeds and byte counts default
            // to 0. Server fields come from the nested server object and become empty strings when
            // that object is missing.
            SpeedTestStateModel(
                phase = root.optString("phase", ""),
                progress = root.optDouble("progress", 0.0),
                provider = root.optString("provider", "cloudflare"),
                direct = root.optBoolean("direct", true),
                outbound = root.optString("outbound", ""),
                exitIp = root.optString("exit-ip", ""),
                serverHost = server?.optString("host", "").orEmpty(),
                serverCity = server?.optString("city", "").orEmpty(),
                serverCountry = server?.optString("country", "").orEmpty(),
                serverSponsor = server?.optString("sponsor", "").orEmpty(),
                speed = root.optDouble("speed", 0.0),
                latency = root.optDouble("latency", -1.0),
                jitter = root.optDouble("jitter", -1.0),
                download = root.optDouble("download", 0.0),
                upload = root.optDouble("upload", 0.0),
                downloadLatency = root.optDouble("download-latency", -1.0),
                uploadLatency = root.optDouble("upload-latency", -1.0),
                bytes = root.optLong("bytes", 0),
                samples = sampleValues,
                error = root.optString("error", ""),
                protocol = root.optString("protocol", ""),
                fallback = root.optBoolean("fallback", false),
                rpm = root.optInt("", 0),
                streams = root.optInt("streams", 8),
                duration = root.optInt("duration", 10),
                serverColo = server?.optString("colo", "").orEmpty(),
                downloadSamples = downloadValues,
                uploadSamples = uploadValues,
                serial = root.optLong("serial", 0),
                serverDistanceKm = server?.optDouble("distance", Double.NaN)?.takeIf {
                    // Keeps the distance only when it is finite and not negative; a missing server
                    // object or distance key gives null instead of NaN. For example, 12.5 is kept,
                    // while -1 or NaN become null.
                    !it.isNaN() && !it.isInfinite() && it >= 0.0
                },
                requestId = root.optString("request-id"),
            )
        }.getOrNull()
    }

    /**
     * Builds the speed-test summary line by line, adding lines only for values that exist; the
     * final trim drops any leading or trailing whitespace.
     */
    fun formatSpeedTestReport(state: SpeedTestStateModel): String {
        return buildString {
            appendLine("${state.provider.uppercase()})")
            // A direct test is labelled as bypassing the proxy. Otherwise the outbound name is
            // shown, or PROXY when that name is blank.
            val connection = if (state.direct) {
                "直连 (绕过代理)"
            } else {
                "${state.outbound.ifBlank { "PROXY" }})"
            }
            appendLine(connection)
            // The server line is written when the sponsor, city or host is set; a country on its
            // own does not trigger it. Blank parts are filtered out before joining, so no empty
            // slots appear.
            if (state.serverSponsor.isNotBlank() || state.serverCity.isNotBlank() || state.serverHost.isNotBlank()) {
                appendLine(
                    listOf(
                        state.serverSponsor,
                        state.serverCity,
                        state.serverCountry,
                        state.serverHost
                    )
                        .filter { it.isNotBlank() }
                        .joinToString("")
                )
            }
            // The exit IP line is left out entirely when the IP is blank.
            state.exitIp.takeIf { it.isNotBlank() }?.let { appendLine(it) }
            appendLine(String.format("", state.download))
            // The upload line is always written. A value of 0.0 or less, which is also the
            // parser's default, selects the second branch instead of a formatted speed.
            appendLine(
                if (state.upload > 0.0) {
                    String.format("", state.upload)
                } else {
                    ""
                }
            )
            // A latency of -1.0, the parser default when the key is absent, fails this test, so
            // the latency and jitter line is left out.
            if (state.latency >= 0.0) {
                appendLine("${String.format("", state.latency)}${String.format("", state.jitter)}")
            }
            val downloadLat = state.downloadLatency
            val uploadLat = state.uploadLatency
            // The loaded-latency line appears if either direction was measured, and the missing
            // side prints as "-". For example, download 35.0 with upload -1.0 prints the download
            // value and "-" for upload.
            if (downloadLat >= 0.0 || uploadLat >= 0.0) {
                appendLine(
                    "负载延迟: 下载 ${if (downloadLat >= 0.0) String.format("", downloadLat) else "-"}${if (uploadLat >= 0.0) String.format("", uploadLat) else "-"}"
                )
            }
            // The byte total goes last, using append rather than appendLine, so the text ends
            // without a newline even before the trim.
            append(formatBytes(state.bytes))
        }.trim()
    }

    fun isValidIpLiteral(value: String): Boolean {
        if (value.isBlank()) return false
        val pattern = Pattern.compile("")
        if (pattern.matcher(value).matches()) return true
        if (value.contains(":") && !value.contains(" ")) {
            return value.all {
                it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.'
            }
        }
        return false
    }

    /** 将两位国家码转换为旗帜 emoji（映射为区域指示符） */
    fun countryCodeToFlag(code: String): String {
        // Trims and uppercases first, so " us " works. Anything that is not exactly two ASCII
        // letters returns early instead of throwing.
        val cc = code.trim().uppercase()
        if (cc.length != 2 || cc[0] !in 'A'..'Z' || cc[1] !in 'A'..'Z') return ""
        // Offsets each letter so that 'A' lands on U+1F1E6, the first Unicode regional indicator.
        // For 'U' (85) this gives 0x1F1E6 + 20 = 0x1F1FA, and Character.toChars returns its
        // surrogate pair. Two such symbols in a row render as a flag.
        val base = 0x1F1E6 - 'A'.code
        return String(Character.toChars(base + cc[0].code)) +
            String(Character.toChars(base + cc[1].code))
    }

    /**
     * Scales a byte count by steps of 1024 and stops at the first unit below 1024. For example,
     * 1536 gives kb = 1.5, and 5,000,000 gives kb ≈ 4882.8 and then mb ≈ 4.77. Counts under 1024,
     * negatives included, are returned as the bare number.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "$bytes"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format("", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format("", mb)
        return String.format("", mb / 1024.0)
    }

    /** IP 所属大类 */
    enum class IpAddressClass {
        /**
         * classifyIpAddress returns PUBLIC when no earlier test matches it.
         */
        PUBLIC,      // 公网
        PRIVATE,     // 私有地址
        LOOPBACK,    // 环回 127.0.0.0/8 / ::1
        LINK_LOCAL,  // 链路本地
        CGNAT,       // 运营商级 NAT 100.64.0.0/10
        BENCHMARK,   // 基准测试 198.18.0.0/15
        RESERVED,    // 未指定 / 保留
    }

    /** 对 IP 字面量按地址用途分类。 */
    fun classifyIpAddress(address: String): IpAddressClass {
        // Normalises before testing: surrounding spaces are removed, letters are lowercased and
        // one pair of brackets is stripped, so "[::1]" and " ::1 " both match the loopback check.
        val addr = address.trim().lowercase().removePrefix("[").removeSuffix("]")
        // Order matters because each check returns at once, so an address is classed by the first
        // test it meets. Any string that starts with "127." is loopback, and the remaining octets
        // are not checked.
        if (addr == "::1" || addr == "" || addr.startsWith("127.")) return IpAddressClass.LOOPBACK
        if (addr == "::" || addr == "0.0.0.0") return IpAddressClass.RESERVED
        if (addr.startsWith("") || addr.startsWith("")) return IpAddressClass.LINK_LOCAL
        if (addr.startsWith("") || addr.startsWith("") ||
            addr.startsWith("10.") || addr.startsWith("")
        ) return IpAddressClass.PRIVATE
        val parts = addr.split(*charArrayOf())
        // Only the first two octets are examined. A non-numeric first or second part returns
        // RESERVED, and parts three and four are never parsed.
        if (parts.size == 4) {
            val a = parts[0].toIntOrNull() ?: return IpAddressClass.RESERVED
            val b = parts[1].toIntOrNull() ?: return IpAddressClass.RESERVED
            // Range tests: 172.16–31 is private, 100.64–127 is carrier-grade NAT, 198.18–19 is
            // benchmarking, and a first octet of 224 or more is reserved. For example, parts
            // "100", "70", "1", "2" give a = 100 and b = 70, which lies in 64..127, so the result
            // is CGNAT.
            if (a == 172 && b in 16..31) return IpAddressClass.PRIVATE
            if (a == 100 && b in 64..127) return IpAddressClass.CGNAT
            if (a == 198 && (b == 18 || b == 19)) return IpAddressClass.BENCHMARK
            if (a >= 224) return IpAddressClass.RESERVED
        }
        return IpAddressClass.PUBLIC
    }

    /**
     * Turns one reply object into a model, returning null for a missing object so that list
     * building can drop it with filterNotNull.
     */
    private fun parsePingReply(json: JSONObject?): LocalPingReplyModel? {
        if (json == null) return null
        return LocalPingReplyModel(
            seq = json.optInt("seq", 0),
            status = json.optString("status", ""),
            rtt = json.optDouble("", 0.0),
            ttl = json.optInt("ttl", 0),
            bytes = json.optInt("bytes", 0),
        )
    }

    /**
     * Parses a local ping session snapshot. Unlike parseSpeedTestState, an empty object is not
     * rejected and yields a model filled with defaults, such as the icmp protocol and an interval
     * of 1000.
     */
    fun parseLocalPingState(json: String): LocalPingStateModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            // A missing replies array becomes empty. Entries that are not objects become null in
            // parsePingReply and are removed, so replies can be shorter than the JSON array.
            val replies = root.optJSONArray("replies") ?: JSONArray()
            LocalPingStateModel(
                session = root.optInt("session", 0),
                phase = root.optString("phase", ""),
                target = root.optString("target", ""),
                address = root.optString("address", ""),
                protocol = root.optString("protocol", "icmp"),
                port = root.optInt("port", 0),
                size = root.optInt("size", 0),
                count = root.optInt("count", 0),
                interval = root.optInt("interval", 1000),
                sent = root.optInt("sent", 0),
                elapsed = root.optDouble("elapsed", 0.0),
                reply = parsePingReply(root.optJSONObject("reply")),
                replies = List(replies.length()) { index ->
                    parsePingReply(replies.optJSONObject(index))
                }.filterNotNull(),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Summarises a list of ping replies, counting each reply as one sent probe.
     */
    fun computeLocalPingStats(replies: List<LocalPingReplyModel>): LocalPingStatsModel {
        val sent = replies.size
        // RTTs come from replies with either of these two statuses, so a "closed" reply adds its
        // time to min, avg, max and jitter. The received count below includes only the first
        // status, so a closed reply counts as lost even though it has an RTT.
        val successfulReplies = replies.filter {
            it.status == "" || it.status == "closed"
        }
        val rtts = successfulReplies.map { it.rtt }
        val received = replies.count { it.status == "" }
        // received can never exceed sent, so the clamp only guards the subtraction. For example,
        // 10 replies with 7 received give lost = 3 and 3 * 100.0 / 10 = 30.0 percent. With no
        // replies the rate is 0.0 rather than a division by zero.
        val lost = (sent - received).coerceAtLeast(0)
        val packetLossRate = if (sent > 0) lost * 100.0 / sent else 0.0
        // min, max and avg are all null together when no reply contributed an RTT.
        val min = rtts.minOrNull()
        val max = rtts.maxOrNull()
        val avg = if (rtts.isNotEmpty()) rtts.sum() / rtts.size else null
        // Jitter is the mean absolute difference between consecutive RTTs, in list order. For
        // example, 10, 14 and 11 give (|14−10| + |11−14|) / 2 = 3.5. Fewer than two RTTs leave it
        // null.
        val jitter = if (rtts.size > 1) {
            rtts.indices
                .drop(1)
                .sumOf { index -> kotlin.math.abs(rtts[index] - rtts[index - 1]) } /
                (rtts.size - 1)
        } else {
            null
        }
        return LocalPingStatsModel(
            sent = sent,
            received = received,
            lost = lost,
            lossPercent = packetLossRate,
            minRtt = min,
            avgRtt = avg,
            maxRtt = max,
            jitter = jitter,
        )
    }

    /**
     * Reads the iperf server status. A missing port falls back to 5201, and blank or malformed
     * JSON gives null.
     */
    fun parseIperfServerInfo(json: String): IperfServerInfoModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            IperfServerInfoModel(
                port = root.optInt("port", 5201),
                running = root.optBoolean("running", false),
                udp = root.optBoolean("udp", false),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Parses an iperf run snapshot. As in parseSpeedTestState, blank text, an empty object and
     * JSON errors all give null, and the early return leaves the whole function.
     */
    fun parseIperfState(json: String): IperfStateModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            if (root.length() == 0) return null
            val samplesJson = root.optJSONArray("samples") ?: JSONArray()
            val samples = ArrayList<Double>(samplesJson.length())
            for (i in 0 until samplesJson.length()) {
                samples.add(samplesJson.optDouble(i, 0.0))
            }
            val intervalsJson = root.optJSONArray("intervals") ?: JSONArray()
            val intervals = ArrayList<IperfIntervalModel>(intervalsJson.length())
            // Interval rows that are not objects are skipped. A row without sec uses its 1-based
            // array position, counted before any skips, so the numbering can have gaps.
            for (i in 0 until intervalsJson.length()) {
                val row = intervalsJson.optJSONObject(i) ?: continue
                intervals.add(
                    IperfIntervalModel(
                        sec = row.optInt("sec", i + 1),
                        speed = row.optDouble("speed", 0.0),
                        bytes = row.optLong("bytes", 0),
                    )
                )
            }
            // The JSON key "jitter" is stored as jitterMs. Upload and download speeds and byte
            // totals are read separately from the combined speed and bytes.
            IperfStateModel(
                role = root.optString("role", "client"),
                phase = root.optString("phase", ""),
                peer = root.optString("peer", ""),
                protocol = root.optString("protocol", "tcp"),
                direction = root.optString("direction", "upload"),
                parallel = root.optInt("parallel", 1),
                duration = root.optDouble("duration", 10.0),
                elapsed = root.optDouble("elapsed", 0.0),
                speed = root.optDouble("speed", 0.0),
                avgSpeed = root.optDouble("avgSpeed", 0.0),
                bytes = root.optLong("bytes", 0),
                jitterMs = root.optDouble("jitter", 0.0),
                lostPackets = root.optLong("lost-packets", 0),
                packets = root.optLong("packets", 0),
                samples = samples,
                intervals = intervals,
                error = root.optString("error", ""),
                uploadSpeed = root.optDouble("uploadSpeed", 0.0),
                downloadSpeed = root.optDouble("downloadSpeed", 0.0),
                uploadBytes = root.optLong("uploadBytes", 0),
                downloadBytes = root.optLong("downloadBytes", 0),
            )
        }.getOrNull()
    }

    /**
     * Formats a ping report. Statistics come from the replies argument, not from state.replies, so
     * the caller picks which list is summarised; state only supplies the header and may be null.
     */
    fun formatLocalPingReport(state: LocalPingStateModel?, replies: List<LocalPingReplyModel>): String {
        val stats = computeLocalPingStats(replies)
        return buildString {
            if (state != null) {
                val protocol = state.protocol.uppercase()
                val portPart = if (state.port > 0) ":${state.port}" else ""
                val hostPart = if (state.address.isNotBlank()) " (${state.address})" else ""
                appendLine("${state.target}$hostPart [$protocol$portPart]")
            }
            appendLine("${stats.sent}${stats.received}${stats.lost} (${String.format("", stats.lossPercent)}%)")
            // min, avg and max are either all null or all set, so this check skips the RTT line
            // when no reply had a time. The jitter text within that line is optional.
            if (stats.minRtt != null && stats.avgRtt != null && stats.maxRtt != null) {
                val jitterText = stats.jitter?.let { String.format("", it.toDouble()) } ?: ""
                appendLine(
                    "${String.format("", stats.minRtt)}${String.format("", stats.avgRtt)}${String.format(
                        "", stats.maxRtt
                    )}$jitterText"
                )
            }
            // A blank line separates the summary from the list of replies.
            appendLine()
            // Writes one line per reply, in list order, with the branch chosen by status; only the
            // success branch and the "closed" branch include timing.
            replies.forEach { reply ->
                when (reply.status) {
                    "" -> {
                        // TTL and size are added only when positive, so the zero defaults from
                        // parsePingReply are not printed.
                        val ttlText = if (reply.ttl > 0) " TTL=${reply.ttl}" else ""
                        val sizeText = if (reply.bytes > 0) " ${reply.bytes}" else ""
                        appendLine("#${reply.seq}  ${String.format("", reply.rtt)}$ttlText$sizeText")
                    }

                    "closed" -> appendLine("#${reply.seq}${String.format("", reply.rtt)}")
                    "timeout" -> appendLine("#${reply.seq}")
                    "unreachable" -> appendLine("#${reply.seq}")
                    else -> appendLine("#${reply.seq}")
                }
            }
        }.trim()
    }

    fun parseIperfScanTarget(raw: String): Pair<String, Int?>? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        if (text.startsWith("iperf3://", true) || text.startsWith("iperf://", true)) {
            val hostPort = text.substringAfter("://", text).substringBefore('/')
            return splitHostAndPort(hostPort)
        }
        var host: String? = null
        var port: Int? = null
        // For the command-line form, the text is split into tokens and each recognised flag takes
        // the next token as its value. The extra index++ skips that value so it is not read as a
        // flag.
        if (text.contains("iperf3") && text.contains("")) {
            val parts = Regex("").split(text)
            var index = 0
            while (index < parts.size) {
                val part = parts[index]
                if (part == "") {
                    if (index + 1 < parts.size) {
                        host = parts[index + 1]
                        index++
                    }
                } else if (part == "") {
                    if (index + 1 < parts.size) {
                        // A port that is not numeric or lies outside 1..65535 becomes null; the
                        // whole input is not rejected.
                        port = parts[index + 1].toIntOrNull()?.takeIf { it in 1..65535 }
                        index++
                    }
                }
                index++
            }
        }
        // A host found among the flags wins, together with whatever port was found. Otherwise the
        // whole trimmed text is parsed as host[:port].
        host?.takeIf { it.isNotBlank() }?.let { return it to port }
        return splitHostAndPort(text)
    }

    /**
     * Splits host and port while keeping IPv6 literals whole. Bracketed text uses the part inside
     * the brackets; a single colon splits host from port; more than one colon means a bare IPv6
     * address, which is returned whole with no port.
     */
    private fun splitHostAndPort(hostPort: String): Pair<String, Int?>? {
        val text = hostPort.trim()
        if (text.isEmpty()) return null
        // For example, "[::1]:8080" gives ("::1", 8080) and "[::1]" gives ("::1", null), while
        // "[]:80" gives null because the host is empty.
        if (text.startsWith("[") && text.contains("]")) {
            val end = text.indexOf(']')
            val host = text.substring(1, end).trim()
            val port = text.substring(end + 1)
                .takeIf { it.startsWith(":") }
                ?.substring(1)
                ?.toIntOrNull()
                ?.takeIf { it in 1..65535 }
            return host.takeIf { it.isNotEmpty() }?.let { it to port }
        }
        val idx = text.lastIndexOf(':')
        if (idx > 0 && text.indexOf(':') == idx) {
            val host = text.substring(0, idx).trim()
            val port = text.substring(idx + 1).toIntOrNull()?.takeIf { it in 1..65535 }
            if (host.isNotEmpty()) return host to port
        }
        // When no usable split exists, the text itself is the host.
        return text to null
    }

    /**
     * Summarises an iperf run in up to four lines: role, protocol and direction; peer and parallel
     * streams; average speed and total bytes; and, for UDP, jitter and loss.
     */
    fun formatIperfReport(state: IperfStateModel): String {
        return buildString {
            val roleLabel = state.role.uppercase()
            val protoLabel = state.protocol.uppercase()
            appendLine("${roleLabel}$protoLabel${state.direction})")
            appendLine("${state.peer}${state.parallel}")
            appendLine("${String.format("", state.avgSpeed)}${formatBytes(state.bytes)}")
            // The loss line needs the protocol to be exactly "udp" in lowercase and at least one
            // packet, which also prevents a division by zero. For example, 5 lost out of 1000
            // gives 0.5 percent.
            if (state.protocol == "udp" && state.packets > 0) {
                val lossPct = state.lostPackets * 100.0 / state.packets
                appendLine(
                    "${String.format("", state.jitterMs)}${state.lostPackets}/${state.packets} (${String.format("", lossPct)}%)"
                )
            }
        }.trim()
    }

    /**
     * Parses the server list from a JSON array. Any parse error returns an empty list instead of
     * null.
     */
    fun parseSpeedTestServers(json: String): List<SpeedTestServerModel> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val root = JSONArray(json)
            List(root.length()) { index ->
                val item = root.optJSONObject(index) ?: return@List null
                val host = item.optString("host", "").trim()
                // The host is trimmed before the emptiness test and stored trimmed. A return@List
                // exits only this element's lambda with null, and filterNotNull then removes that
                // element.
                if (host.isEmpty()) return@List null
                // ready stays null when the key is absent, so "not reported" is kept apart from
                // false. The distance uses the same finite, non-negative filter as
                // parseSpeedTestState.
                SpeedTestServerModel(
                    host = host,
                    name = item.optString("name", ""),
                    cc = item.optString("cc", ""),
                    sponsor = item.optString("sponsor", ""),
                    latency = item.optDouble("latency", 0.0),
                    distanceKm = item.optDouble("distance", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 },
                    ready = if (item.has("ready")) item.optBoolean("ready") else null,
                )
            }.filterNotNull()
        }.getOrDefault(emptyList())
    }

    /**
     * Reads stored speed-test history, using the same field keys that serializeSpeedTestHistory
     * writes. Entries that are not objects are dropped, and unreadable JSON yields an empty list.
     * latency defaults to -1.0, so the "not measured" marker survives when the key is missing.
     */
    fun parseSpeedTestHistory(json: String): List<SpeedTestHistoryItem> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val root = JSONArray(json)
            List(root.length()) { index ->
                val item = root.optJSONObject(index) ?: return@List null
                SpeedTestHistoryItem(
                    timestamp = item.optLong("", 0L),
                    provider = item.optString("provider", ""),
                    direct = item.optBoolean("direct", true),
                    outbound = item.optString("outbound", ""),
                    serverLabel = item.optString("server", ""),
                    exitIp = item.optString("exitIp", ""),
                    protocol = item.optString("protocol", ""),
                    download = item.optDouble("download", 0.0),
                    upload = item.optDouble("upload", 0.0),
                    latency = item.optDouble("latency", -1.0),
                    jitter = item.optDouble("jitter", 0.0),
                    bytes = item.optLong("bytes", 0),
                )
            }.filterNotNull()
        }.getOrDefault(emptyList())
    }

    /**
     * Writes at most the first 30 items, in list order, as a JSON array. With 35 items, indices
     * 0..29 are written and the rest are dropped, so the order of the list decides which entries
     * are kept.
     */
    fun serializeSpeedTestHistory(items: List<SpeedTestHistoryItem>): String {
        val array = JSONArray()
        items.take(30).forEach { item ->
            array.put(
                JSONObject().apply {
                    put("", item.timestamp)
                    put("provider", item.provider)
                    put("direct", item.direct)
                    put("outbound", item.outbound)
                    put("server", item.serverLabel)
                    put("exitIp", item.exitIp)
                    put("protocol", item.protocol)
                    put("download", item.download)
                    put("upload", item.upload)
                    put("latency", item.latency)
                    put("jitter", item.jitter)
                    put("bytes", item.bytes)
                }
            )
        }
        return array.toString()
    }

    /**
     * Parses a NAT test snapshot. portPreserved defaults to -1, and latency and packetLoss to
     * -1.0; formatNatTestReport treats these as "not known".
     */
    fun parseNatTestState(json: String): NatTestStateModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            NatTestStateModel(
                phase = root.optString("phase", ""),
                progress = root.optDouble("progress", 0.0),
                server = root.optString("server", ""),
                address = root.optString("address", ""),
                direct = root.optBoolean("direct", true),
                outbound = root.optString("outbound", ""),
                natType = root.optString("", "unknown"),
                mapping = root.optString("mapping", ""),
                filtering = root.optString("filtering", ""),
                isPublic = root.optBoolean("public", false),
                rfc5780 = root.optBoolean("", false),
                externalIp = root.optString("external-ip", ""),
                externalPort = root.optInt("external-port", 0),
                localIp = root.optString("local-ip", ""),
                localPort = root.optInt("local-port", 0),
                portPreserved = root.optInt("port-preserved", -1),
                otherAddress = root.optString("other-address", ""),
                software = root.optString("software", ""),
                latency = root.optDouble("latency", -1.0),
                jitter = root.optDouble("jitter", 0.0),
                packetLoss = root.optDouble("packet-loss", -1.0),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Formats the NAT test result. It writes the type, mapping and filtering labels, the external
     * and local endpoints, and the port notes. Then come the connection mode, latency and loss,
     * the test server and any software string.
     */
    fun formatNatTestReport(state: NatTestStateModel): String {
        return buildString {
            appendLine(natTypeLabel(state.natType))
            appendLine(natBehaviorLabel(state.mapping))
            appendLine(natBehaviorLabel(state.filtering))
            // External and local endpoints print as ip:port, or "-" when no IP was reported. The
            // port is printed even when it is 0.
            val externalText = if (state.externalIp.isNotBlank()) "${state.externalIp}:${state.externalPort}" else "-"
            val localText = if (state.localIp.isNotBlank()) "${state.localIp}:${state.localPort}" else "-"
            appendLine(externalText)
            appendLine(localText)
            // portPreserved has three cases: 0, 1, and anything else, which includes the parser's
            // -1 default.
            val portNote = when (state.portPreserved) {
                0 -> ""
                1 -> ""
                else -> ""
            }
            val iprNote = if (state.rfc5780) "" else ""
            appendLine("$portNote$iprNote")
            val connection = if (state.direct) {
                "直连 (绕过代理)"
            } else {
                "跟随当前连接 (${state.outbound.ifBlank { "PROXY" }})"
            }
            appendLine(connection)
            if (state.latency >= 0.0) {
                // packetLoss is multiplied by 100 for display, so it is held as a fraction; 0.02
                // shows as 2. A negative value, the parser default, prints "-". The whole line is
                // skipped when latency is below 0.
                val loss = if (state.packetLoss >= 0.0) "${String.format("", state.packetLoss * 100)}%" else "-"
                appendLine("${String.format("", state.latency)}${String.format("", state.jitter)}$loss")
            }
            // The server line always appears, and a blank address shows as "-".
            appendLine("${state.server} (${state.address.ifBlank { "-" }})")
            if (state.software.isNotBlank()) appendLine(state.software)
        }.trim()
    }

    /**
     * Reads a generated key pair, with missing fields becoming empty strings. Failures reported
     * inside the JSON arrive in error, while blank or malformed text gives null.
     */
    fun parseAgeKeyPair(json: String): AgeKeyPairModel? {
        if (json.isBlank()) return null
        return runCatching {
            JSONObject(json).let {
                AgeKeyPairModel(
                    publicKey = it.optString("public", ""),
                    secretKey = it.optString("secret", ""),
                    error = it.optString("error", ""),
                    keyType = it.optString("keyType", ""),
                )
            }
        }.getOrNull()
    }

    /**
     * Reads a text result made of a data string and an error string; blank or malformed JSON gives
     * null.
     */
    fun parseAgeCryptResult(json: String): AgeCryptResultModel? {
        if (json.isBlank()) return null
        return runCatching {
            JSONObject(json).let {
                AgeCryptResultModel(
                    data = it.optString("data", ""),
                    error = it.optString("error", ""),
                )
            }
        }.getOrNull()
    }

    /**
     * Reads a file result made of a byte count and an error string; blank or malformed JSON gives
     * null.
     */
    fun parseAgeFileCryptResult(json: String): AgeFileCryptResultModel? {
        if (json.isBlank()) return null
        return runCatching {
            JSONObject(json).let {
                AgeFileCryptResultModel(
                    bytes = it.optLong("bytes", 0L),
                    error = it.optString("error", ""),
                )
            }
        }.getOrNull()
    }

    /**
     * Parses per-day traffic totals by host, rule and hour. It never returns null: blank or
     * malformed input gives a default PendingToolboxTrafficModel.
     */
    fun parsePendingToolboxTraffic(raw: String): PendingToolboxTrafficModel {
        if (raw.isBlank()) {
            return PendingToolboxTrafficModel()
        }
        return runCatching {
            val root = JSONObject(raw)
            val day = root.optString("day", "")
            // Each array is optional, and a missing one leaves its list empty. Entries that are
            // not objects or have a blank host are skipped. Repeated hosts are kept as separate
            // entries, not merged.
            val hostsJson = root.optJSONArray("hosts")
            val hosts = mutableListOf<PendingHostTrafficModel>()
            if (hostsJson != null) {
                for (index in 0 until hostsJson.length()) {
                    val item = hostsJson.optJSONObject(index) ?: continue
                    val host = item.optString("host", "").trim()
                    if (host.isEmpty()) continue
                    hosts.add(
                        PendingHostTrafficModel(
                            host = host,
                            proxyRx = item.optLong("proxyRx", 0L),
                            proxyTx = item.optLong("proxyTx", 0L),
                            directRx = item.optLong("directRx", 0L),
                            directTx = item.optLong("directTx", 0L),
                            hits = item.optLong("hits", 0L),
                        )
                    )
                }
            }
            val rulesJson = root.optJSONArray("rules")
            val rules = mutableListOf<PendingRuleTrafficModel>()
            if (rulesJson != null) {
                for (index in 0 until rulesJson.length()) {
                    val item = rulesJson.optJSONObject(index) ?: continue
                    // Rule entries follow the same rules as hosts, keyed by the trimmed rule text.
                    val rule = item.optString("rule", "").trim()
                    if (rule.isEmpty()) continue
                    rules.add(
                        PendingRuleTrafficModel(
                            rule = rule,
                            proxyRx = item.optLong("proxyRx", 0L),
                            proxyTx = item.optLong("proxyTx", 0L),
                            directRx = item.optLong("directRx", 0L),
                            directTx = item.optLong("directTx", 0L),
                            hits = item.optLong("hits", 0L),
                        )
                    )
                }
            }
            val hourlyJson = root.optJSONArray("hourly")
            val hourly = mutableListOf<PendingHourTrafficModel>()
            if (hourlyJson != null) {
                for (index in 0 until hourlyJson.length()) {
                    val item = hourlyJson.optJSONObject(index) ?: continue
                    // A missing hour defaults to -1, which the range test rejects, so only entries
                    // for hours 0..23 are kept; hour 24, for example, is dropped.
                    val hour = item.optInt("hour", -1)
                    if (hour !in 0..23) continue
                    hourly.add(
                        PendingHourTrafficModel(
                            hour = hour,
                            proxyRx = item.optLong("proxyRx", 0L),
                            proxyTx = item.optLong("proxyTx", 0L),
                            directRx = item.optLong("directRx", 0L),
                            directTx = item.optLong("directTx", 0L),
                        )
                    )
                }
            }
            PendingToolboxTrafficModel(
                day = day,
                hosts = hosts,
                rules = rules,
                hours = hourly,
            )
        }.getOrElse { PendingToolboxTrafficModel() }
    }

    /**
     * Parses a routing trace: resolved IPs, each rule step checked, the matched step, the outbound
     * chain and timing. Blank or malformed JSON gives null.
     */
    fun parseRouteTraceResult(json: String): RouteTraceResultModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val resolvedJson = root.optJSONArray("resolvedIps")
            val resolved = mutableListOf<String>()
            if (resolvedJson != null) {
                for (index in 0 until resolvedJson.length()) {
                    // Resolved IPs are trimmed, and blank ones are dropped.
                    val ip = resolvedJson.optString(index).trim()
                    if (ip.isNotEmpty()) resolved.add(ip)
                }
            }
            val stepsJson = root.optJSONArray("steps")
            val steps = mutableListOf<RouteTraceStepModel>()
            if (stepsJson != null) {
                for (index in 0 until stepsJson.length()) {
                    val item = stepsJson.optJSONObject(index) ?: continue
                    // A step without its own index uses its array position. Entries that are not
                    // objects are skipped, which can leave gaps in that numbering.
                    steps.add(
                        RouteTraceStepModel(
                            index = item.optInt("index", index),
                            type = item.optString("type", ""),
                            payload = item.optString("payload", ""),
                            action = item.optString("action", ""),
                            outbound = item.optString("outbound", ""),
                            matched = item.optBoolean("matched", false),
                            skipped = item.optString("skipped", ""),
                            durationUs = item.optLong("durationUs", 0L),
                        )
                    )
                }
            }
            val chainsJson = root.optJSONArray("chains")
            val chains = mutableListOf<RouteTraceChainModel>()
            if (chainsJson != null) {
                for (index in 0 until chainsJson.length()) {
                    val item = chainsJson.optJSONObject(index) ?: continue
                    chains.add(
                        RouteTraceChainModel(
                            tag = item.optString("tag", ""),
                            type = item.optString("type", ""),
                        )
                    )
                }
            }
            val matchedJson = root.optJSONObject("matched")
            // matched stays null when the object is absent. When the object is present but has no
            // index, the index defaults to -1, because unlike a step it has no array position to
            // fall back on.
            val matched = matchedJson?.let {
                RouteTraceStepModel(
                    index = it.optInt("index", -1),
                    type = it.optString("type", ""),
                    payload = it.optString("payload", ""),
                    action = it.optString("action", ""),
                    outbound = it.optString("outbound", ""),
                    matched = it.optBoolean("matched", false),
                    skipped = it.optString("skipped", ""),
                    durationUs = it.optLong("durationUs", 0L),
                )
            }
            // The defaults assume a tcp target on port 443 when those keys are missing.
            RouteTraceResultModel(
                target = root.optString("target", ""),
                host = root.optString("host", ""),
                network = root.optString("network", "tcp"),
                port = root.optInt("port", 443),
                dstIp = root.optString("dstIp", ""),
                resolvedIps = resolved,
                isFakeIp = root.optBoolean("", false),
                resolveTimeMs = root.optDouble("resolveTimeMs", 0.0),
                resolveError = root.optString("resolveError", ""),
                totalRules = root.optInt("totalRules", 0),
                checkedRules = root.optInt("checkedRules", 0),
                truncated = root.optBoolean("truncated", false),
                steps = steps,
                matched = matched,
                finalFallback = root.optBoolean("finalFallback", false),
                finalOutbound = root.optString("finalOutbound", ""),
                chains = chains,
                matchTimeMs = root.optDouble("matchTimeMs", 0.0),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Formats the routing trace. It writes the network and port, the target, the resolved IPs, the
     * deciding rule or final outbound, the chain, and rule counts with match time.
     */
    fun formatRouteTraceReport(result: RouteTraceResultModel): String {
        return buildString {
            appendLine("${result.network.uppercase()}:${result.port})")
            appendLine(result.target)
            if (result.resolvedIps.isNotEmpty()) {
                val ips = result.resolvedIps.joinToString(", ")
                val fake = if (result.isFakeIp) " (Fake-IP)" else ""
                appendLine("$ips$fake")
            }
            // The rule index is shown 1-based: index 0 prints #1, and a matched object with no
            // index (-1) prints #0. Without a match, only the final outbound is printed.
            result.matched?.let { match ->
                appendLine("#${match.index + 1} [${match.type}] ${match.payload} -> ${result.finalOutbound}")
            } ?: appendLine(result.finalOutbound)
            // Chain entries print as tag(type) joined by arrows, for example "a(selector) ->
            // b(direct)".
            if (result.chains.isNotEmpty()) {
                appendLine(result.chains.joinToString(" -> ") { chain ->
                    "${chain.tag}(${chain.type})"
                })
            }
            // The report ends with the checked/total rule counts. append keeps this last line free
            // of a trailing newline.
            append("${result.checkedRules}/${result.totalRules}${String.format("", result.matchTimeMs)}")
        }.trim()
    }

    /**
     * Parses traceroute progress. Hops that are not objects are dropped, and a hop without ttl
     * uses its 1-based array position. Blank addresses are filtered out of each hop.
     */
    fun parseTracerouteState(json: String): TracerouteStateModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val hopsJson = root.optJSONArray("hops") ?: JSONArray()
            TracerouteStateModel(
                session = root.optInt("session", 0),
                phase = root.optString("phase", ""),
                target = root.optString("target", ""),
                address = root.optString("address", ""),
                maxHops = root.optInt("max-hops", 30),
                count = root.optInt("count", 5),
                interval = root.optInt("interval", 1000),
                round = root.optInt("round", 0),
                reached = root.optInt("reached", 0),
                elapsed = root.optDouble("elapsed", 0.0),
                hops = List(hopsJson.length()) { index ->
                    val hop = hopsJson.optJSONObject(index) ?: return@List null
                    val addrsJson = hop.optJSONArray("addrs") ?: JSONArray()
                    TracerouteHopModel(
                        ttl = hop.optInt("ttl", index + 1),
                        addrs = List(addrsJson.length()) { addrIndex ->
                            addrsJson.optString(addrIndex, "")
                        }.filter { it.isNotBlank() },
                        sent = hop.optInt("sent", 0),
                        received = hop.optInt("received", 0),
                        last = hop.optDouble("last", 0.0),
                        best = hop.optDouble("best", 0.0),
                        worst = hop.optDouble("worst", 0.0),
                        avg = hop.optDouble("avg", 0.0),
                        stdev = hop.optDouble("stdev", 0.0),
                        unreachable = hop.optBoolean("unreachable", false),
                    )
                }.filterNotNull(),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Formats the traceroute: a header with the target, the address, and rounds done out of count,
     * then a blank line, then one line per hop.
     */
    fun formatTracerouteReport(state: TracerouteStateModel): String {
        return buildString {
            val host = if (state.address.isNotBlank()) " (${state.address})" else ""
            append("${state.target}$host${state.round}/${state.count}")
            // The header was written with append, so both newlines must be added here to end it
            // and leave a blank line.
            append("\n\n")
            state.hops.forEach { hop ->
                val ips = if (hop.addrs.isEmpty()) "*" else hop.addrs.joinToString(", ")
                val loss = String.format("", hop.lossPercent)
                val rtt = if (hop.received > 0) {
                    "avg ${String.format("", hop.avg)} ms (min ${String.format("", hop.best)} / max ${String.format("", hop.worst)})"
                } else {
                    ""
                }
                appendLine(String.format("", hop.ttl, ips, loss, rtt))
            }
        }.trim()
    }

    /**
     * Reduces user input to a host suitable for an IP lookup, or null if nothing valid remains.
     */
    fun normalizeIpLookupTarget(raw: String): String? {
        val input = raw.trim()
        if (input.isEmpty()) return null
        // 去掉协议前缀与端口
        val host = run {
            var value = input
            val schemeIndex = value.indexOf("://")
            if (schemeIndex >= 0) value = value.substring(schemeIndex + 3)
            val cut = value.indexOfAny(charArrayOf())
            if (cut >= 0) value = value.substring(0, cut)
            // For bracketed IPv6, only the inside of the brackets is kept. Text with exactly one
            // colon is treated as host:port and the port is cut off. Two or more colons are left
            // alone as a bare IPv6 literal.
            if (value.startsWith("[") && value.contains("]")) {
                // IPv6 带端口 [::1]:8080
                value = value.substring(1, value.indexOf(']'))
            } else if (value.count { it == ':' } == 1) {
                // IPv4 域名 + 端口
                value = value.substring(0, value.indexOf(':'))
            }
            // Trailing dots are removed and the result is lowercased, so "Example.COM." becomes
            // "example.com".
            value.trim().trimEnd('.').lowercase()
        }
        // 253 characters is the longest DNS name in text form, so longer input is rejected.
        if (host.isEmpty() || host.length > 253) return null
        // IP literals are returned as they are; any other text must match the hostname pattern or
        // null is returned.
        if (isValidIpLiteral(host)) return host
        val pattern = Pattern.compile("")
        return if (pattern.matcher(host).matches()) host else null
    }

    // -------- DNS 查询助手 --------

    fun parseDnsQueryResult(json: String): DnsQueryResultModel? {
        // Parses a DNS query result. mode defaults to "follow", and answers that are not objects
        // are dropped. Blank or malformed JSON gives null.
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val answersJson = root.optJSONArray("answers") ?: JSONArray()
            DnsQueryResultModel(
                domain = root.optString("domain", ""),
                type = root.optString("type", ""),
                mode = root.optString("mode", "follow"),
                server = root.optString("server", ""),
                direct = root.optBoolean("direct", true),
                rcode = root.optString("rcode", ""),
                answers = List(answersJson.length()) { index ->
                    val item = answersJson.optJSONObject(index) ?: return@List null
                    DnsQueryRecordModel(
                        name = item.optString("name", ""),
                        type = item.optString("type", ""),
                        ttl = item.optLong("ttl", 0),
                        data = item.optString("data", ""),
                    )
                }.filterNotNull(),
                elapsed = root.optDouble("elapsed", 0.0),
                route = root.optString("route", ""),
                outbound = root.optString("outbound", ""),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Formats one DNS query. It writes a header and a mode/server/outbound line. Then it writes
     * either the error alone, or the rcode, timing, route and answers.
     */
    fun formatDnsQueryReport(result: DnsQueryResultModel): String {
        return buildString {
            appendLine("${result.domain} (${result.type})")
            val modeLabel = result.mode
            val serverLabel = result.server.ifBlank { "-" }
            val outboundLabel = if (result.direct) {
                ""
            } else {
                result.outbound.ifBlank { "" }
            }
            appendLine("$modeLabel$serverLabel$outboundLabel")
            // return@buildString ends the builder early. When error is set, the rcode, route and
            // answers are left out and the error is the last text.
            if (result.error.isNotBlank()) {
                append(result.error)
                return@buildString
            }
            appendLine("${result.rcode}${String.format("", result.elapsed)}")
            if (result.route.isNotBlank()) appendLine(result.route)
            appendLine()
            if (result.answers.isEmpty()) {
                append("")
            } else {
                // Each answer prints its name, its type in brackets, its TTL and its data.
                result.answers.forEach { answer ->
                    appendLine("${answer.name}  [${answer.type}]  TTL=${answer.ttl}${answer.data}")
                }
            }
        }.trim()
    }

    /**
     * Formats several DNS results side by side. The header takes the domain and type from the
     * first result, so every result is expected to belong to one query.
     */
    fun formatDnsCompareReport(results: List<DnsQueryResultModel>): String {
        if (results.isEmpty()) return ""
        return buildString {
            appendLine("${results.first().domain} (${results.first().type})")
            results.forEach { result ->
                appendLine()
                append(
                    "${result.mode}] ${result.server.ifBlank { "-" }} " +
                            "(${String.format("", result.elapsed)}${result.rcode.ifBlank { result.error }})"
                )
                appendLine()
                // An error takes priority over answers: a result with an error prints the error
                // and skips its answers.
                if (result.error.isNotBlank()) {
                    appendLine(result.error)
                } else if (result.answers.isEmpty()) {
                    append("")
                } else {
                    result.answers.forEach { answer ->
                        appendLine("  ${answer.type}  TTL=${answer.ttl}${answer.data}")
                    }
                }
            }
        }.trim()
    }

    /**
     * Parses a DNS rule trace. It has the same structure as parseRouteTraceResult, with a server
     * on each step instead of an outbound.
     */
    fun parseDnsTraceResult(json: String): DnsTraceResultModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val resolvedArray = root.optJSONArray("resolvedIps")
            val resolved = mutableListOf<String>()
            if (resolvedArray != null) {
                for (index in 0 until resolvedArray.length()) {
                    val ip = resolvedArray.optString(index).trim()
                    if (ip.isNotEmpty()) resolved.add(ip)
                }
            }
            val stepsArray = root.optJSONArray("steps")
            val steps = mutableListOf<DnsTraceStepModel>()
            if (stepsArray != null) {
                for (index in 0 until stepsArray.length()) {
                    val item = stepsArray.optJSONObject(index) ?: continue
                    steps.add(
                        DnsTraceStepModel(
                            index = item.optInt("index", index),
                            payload = item.optString("payload", ""),
                            action = item.optString("action", ""),
                            server = item.optString("server", ""),
                            matched = item.optBoolean("matched", false),
                            skipped = item.optString("skipped", ""),
                            durationUs = item.optLong("durationUs", 0L),
                        )
                    )
                }
            }
            DnsTraceResultModel(
                target = root.optString("target", ""),
                domain = root.optString("domain", ""),
                fakeIpEnabled = root.optBoolean("fakeIpEnabled", false),
                finalServer = root.optString("finalServer", ""),
                totalRules = root.optInt("totalRules", 0),
                steps = steps,
                matched = root.optJSONObject("matched")?.let { item ->
                    DnsTraceStepModel(
                        index = item.optInt("index", -1),
                        payload = item.optString("payload", ""),
                        action = item.optString("action", ""),
                        server = item.optString("server", ""),
                        matched = item.optBoolean("matched", false),
                        skipped = item.optString("skipped", ""),
                        durationUs = item.optLong("durationUs", 0L),
                    )
                },
                matchedServer = root.optString("matchedServer", ""),
                finalFallback = root.optBoolean("finalFallback", false),
                resolvedIps = resolved,
                isFakeIp = root.optBoolean("", false),
                elapsedMs = root.optDouble("elapsedMs", 0.0),
                resolveError = root.optString("resolveError", ""),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Formats the DNS trace. It writes the domain, or the target when the domain is blank, then
     * the matched rule with its 1-based number and server, or only the server. Resolved IPs come
     * next and the elapsed time last.
     */
    fun formatDnsTraceReport(result: DnsTraceResultModel): String {
        return buildString {
            appendLine(result.domain.ifBlank { result.target })
            val matchLine = result.matched?.let {
                "#${it.index + 1} ${it.payload} -> ${result.matchedServer}"
            } ?: result.matchedServer
            appendLine(matchLine)
            if (result.resolvedIps.isNotEmpty()) {
                val tag = if (result.isFakeIp) " (Fake-IP)" else ""
                appendLine("${result.resolvedIps.joinToString(", ")}$tag")
            }
            append(String.format("", result.elapsedMs))
        }.trim()
    }

    /**
     * Parses a rule-set lookup. The trimmed, non-empty strings of the label array become the
     * model's ips; matches that are not objects are skipped.
     */
    fun parseRuleSetLookupResult(json: String): RuleSetLookupResultModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val labelsJson = root.optJSONArray("") ?: JSONArray()
            val labels = mutableListOf<String>()
            for (index in 0 until labelsJson.length()) {
                val label = labelsJson.optString(index).trim()
                if (label.isNotEmpty()) labels.add(label)
            }
            val matchesJson = root.optJSONArray("matches") ?: JSONArray()
            val matches = mutableListOf<RuleSetMatchModel>()
            for (index in 0 until matchesJson.length()) {
                val item = matchesJson.optJSONObject(index) ?: continue
                matches.add(
                    RuleSetMatchModel(
                        kind = item.optString("kind", ""),
                        name = item.optString("name", ""),
                        file = item.optString("file", ""),
                        count = item.optInt("count", 0),
                        via = item.optString("via", ""),
                        referenced = item.optBoolean("referenced", false),
                    )
                )
            }
            RuleSetLookupResultModel(
                target = root.optString("target", ""),
                host = root.optString("host", ""),
                ips = labels,
                matches = matches,
                elapsedMs = root.optDouble("elapsedMs", 0.0),
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Parses sample entries from one rule set. Samples are trimmed and blanks dropped, while total
     * is read as given, whatever number of samples is kept.
     */
    fun parseRuleSetSampleResult(json: String): RuleSetSampleModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val samplesArray = root.optJSONArray("samples") ?: JSONArray()
            val samples = mutableListOf<String>()
            for (index in 0 until samplesArray.length()) {
                val sample = samplesArray.optString(index).trim()
                if (sample.isNotEmpty()) samples.add(sample)
            }
            RuleSetSampleModel(
                kind = root.optString("kind", ""),
                name = root.optString("name", ""),
                total = root.optInt("total", 0),
                samples = samples,
                error = root.optString("error", ""),
            )
        }.getOrNull()
    }

    /**
     * Parses the local rule-set summary. The constructor arguments are positional, so their order
     * must follow the parameter order of LocalRuleSetSummaryModel.
     */
    fun parseLocalRuleSetSummary(json: String): LocalRuleSetSummaryModel? {
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            // srs names are trimmed, and blank ones are removed.
            val srsNamesArray = root.optJSONArray("srsNames") ?: JSONArray()
            val srsNames = mutableListOf<String>()
            for (i in 0 until srsNamesArray.length()) {
                val name = srsNamesArray.optString(i).trim()
                if (name.isNotEmpty()) srsNames.add(name)
            }
            LocalRuleSetSummaryModel(
                root.optInt("srsCount", 0),
                root.optInt("geositeCount", 0),
                root.optBoolean("", false),
                srsNames,
                root.optString("error", ""),
            )
        }.getOrNull()
    }
}
