/*
 * Runs a DNS-leak self-check and turns the result into a readable report. runFullCheck reads the
 * service state, optionally probes Fake-IP resolution, then fetches the egress IP and country and
 * the recursive resolver seen by a test endpoint, once through the proxy and, in VPN mode, once
 * over a direct client. evaluateLeakVerdict combines these samples into a LeakVerdict, using the
 * geo keyword matchers. The DnsLeakReport can then be rendered as fixed Chinese text by
 * formatReport(report), or as localized text through formatLocalizedReport. All state is local to
 * each call; the object holds only constants.
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.shouldUseFakeDns
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import libcore.Libcore
import moe.landaro.nb4a.utils.Util
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object DnsLeakTester {

    /**
     * Each of the three network probes in runFullCheck gets this bound separately; a probe that
     * runs past it yields null, which later reads the same as an unreachable endpoint.
     */
    private const val PROBE_TIMEOUT_MS = 8000L

    // 国内 DNS 解析器归属地关键词 (ISP / 城市)
    private val DOMESTIC_CHINA_DNS_KEYWORDS = listOf(
        "china",
        "chinanet",
        "china telecom",
        "china unicom",
        "china mobile",
        "cmnet",
        "unicom",
        "alibaba",
        "aliyun",
        "alidns",
        "tencent",
        "dnspod",
        "cnnic",
        "cernet",
        "114dns",
        "baidu",
        "huawei cloud",
        "beijing",
        "shanghai",
        "guangzhou",
        "shenzhen",
        "hangzhou",
    )

    /**
     * These are checked before the domestic list, so a geo such as "Hong Kong, China" returns
     * false even though it contains "china".
     */
    private val EXCLUDED_GREATER_CHINA_KEYWORDS = listOf(
        "hong kong",
        "hongkong",
        "macau",
        "macao",
        "taiwan",
    )

    /**
     * Matches "cn" only as a token not touching other letters: "beijing - cn" and "cn" match,
     * while "cnet" or "acne" do not.
     */
    private val CN_CODE_REGEX = Regex("""(?i)(?:^|[^a-z])cn(?:$|[^a-z])""")

    // viaProxy 时通过 Libcore 走代理出站，否则使用 OkHttp 直连
    private fun executeGet(url: String, viaProxy: Boolean): String? {
        // If the proxy client cannot be built, the client is null and the method returns null. The
        // client is closed in the finally block on every path, including that early return.
        return if (viaProxy) {
            val client = runCatching {
                Libcore.newHttpClient().apply {
                    modernTLS()
                    tryProxyOutbound()
                }
            }.getOrNull()
            try {
                val request = client?.newRequest() ?: return null
                request.setURL(url)
                val response = request.execute()
                Util.getStringBox(response.contentString)
            } catch (_: Throwable) {
                null
            } finally {
                runCatching { client?.close() }
            }
        } else {
            // A fresh client with 5 s connect and read timeouts is built on each call; non-2xx
            // responses and any exception both give null.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            }.getOrNull()
        }
    }

    // 测点 1：获取出口 IP 与国家代码
    private fun fetchEgressInfo(proxyRunning: Boolean): Pair<String, String>? {
        // The two sources are tried in order. The second is used only when the first fails to
        // fetch or yields no "ip=" line; the first non-blank IP wins.
        val cloudflareRaw = executeGet("https://cloudflare.com/cdn-cgi/trace", proxyRunning)
        if (cloudflareRaw != null) {
            val parsed = parseCloudflareTrace(cloudflareRaw)
            if (parsed != null) return parsed
        }

        val ipsbRaw = executeGet("https://api.ip.sb/geoip", proxyRunning)
        if (ipsbRaw != null) {
            val parsedIpsb = runCatching {
                val json = JSONObject(ipsbRaw)
                val ip = json.optString("ip").trim()
                // The country code is uppercased but may be empty; an empty code later makes
                // evaluateLeakVerdict return INCONCLUSIVE.
                val code = json.optString("country_code").trim().uppercase(Locale.ROOT)
                if (ip.isNotBlank()) Pair(ip, code) else null
            }.getOrNull()
            if (parsedIpsb != null) return parsedIpsb
        }

        return null
    }

    // 测点 2：使用 edns.ip-api.com 的随机子域探测 DNS 递归解析源
    private fun fetchEdnsInfo(proxyRunning: Boolean): DnsResolverInfo? {
        // 使用随机 UUID 诱导子域指纹，强制底层解析器产生新的 DNS 上报记录 (防止缓存命中)
        val probeUuid = UUID.randomUUID().toString().replace("-", "")
        // The random 32-hex-character label makes each lookup name unique, so the endpoint reports
        // the resolver that actually performed this lookup.
        val httpsUrl = "https://$probeUuid.edns.ip-api.com/json"

        val httpsRaw = executeGet(httpsUrl, proxyRunning)
        // orEmpty turns a failed fetch into a blank string, which the parser maps to null.
        val httpsInfo = parseEdnsIpApiResponse(httpsRaw.orEmpty())
        if (httpsInfo != null) return httpsInfo

        // The plain-HTTP retry happens only on the proxied path, and it uses a new UUID so the
        // second lookup is also uncached.
        if (proxyRunning) {
            val httpUuid = UUID.randomUUID().toString().replace("-", "")
            val httpRaw = executeGet("http://$httpUuid.edns.ip-api.com/json", true)
            val httpInfo = parseEdnsIpApiResponse(httpRaw.orEmpty())
            if (httpInfo != null) return httpInfo
        }

        return null
    }

    // 测点 3：探测请求是否成功触发 TUN 虚拟 Fake-IP 解析 (198.18.0.0 网段)
    private fun probeFakeIp(): FakeIpProbeResult {
        // Only the message of the last failure survives, and only when no domain resolves.
        var lastError = ""
        val domains = listOf(
            "ownbox-${UUID.randomUUID().toString().replace("-", "").take(12)}.google.com",
            "www.google.com",
        )
        // The first domain that returns at least one address decides the result. The second domain
        // is tried only if the first throws or returns nothing.
        for (domain in domains) {
            try {
                val addresses = InetAddress.getAllByName(domain)
                    .mapNotNull { it.hostAddress }
                    .distinct()
                if (addresses.isNotEmpty()) {
                    return FakeIpProbeResult(
                        checked = true,
                        enabledInSettings = true,
                        active = addresses.any(::isFakeIpAddress),
                        resolvedIps = addresses,
                    )
                }
            } catch (e: Throwable) {
                lastError = e.message.orEmpty()
            }
        }
        // When both lookups fail, the result stays checked but inactive, and a blank error message
        // is replaced by a fixed note.
        return FakeIpProbeResult(
            checked = true,
            enabledInSettings = true,
            active = false,
            note = lastError.ifBlank { "解析失败" },
        )
    }

    fun isFakeIpAddress(value: String): Boolean {
        val host = value.trim().removePrefix("[").substringBefore("]")
        if (host.isBlank()) return false
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
        val bytes = address.address
        return when {
            address is Inet4Address && bytes.size == 4 -> {
                val first = bytes[0].toInt() and 0xff
                val second = bytes[1].toInt() and 0xff
                first == 198 && (second == 18 || second == 19)
            }
            address is Inet6Address && bytes.size == 16 -> {
                val first = bytes[0].toInt() and 0xff
                val second = bytes[1].toInt() and 0xff
                val third = bytes[2].toInt() and 0xff
                first == 0xfc && second == 0x00 && (third and 0xc0) == 0x00
            }
            else -> false
        }
    }

    /**
     * The input is read as key=value lines. If a key repeats, the last occurrence wins. Without a
     * non-blank ip the result is null; loc may still be empty.
     */
    fun parseCloudflareTrace(raw: String): Pair<String, String>? {
        if (raw.isBlank()) return null
        var ip = ""
        var loc = ""
        raw.lines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.startsWith("ip=")) {
                ip = trimmed.substring(3).trim()
            } else if (trimmed.startsWith("loc=")) {
                loc = trimmed.substring(4).trim().uppercase(Locale.ROOT)
            }
        }
        return if (ip.isNotBlank()) Pair(ip, loc) else null
    }

    /**
     * A non-blank "dns.ip" is required. Malformed JSON is caught and gives null, and geo may come
     * back blank.
     */
    fun parseEdnsIpApiResponse(raw: String): DnsResolverInfo? {
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            val dns = json.optJSONObject("dns") ?: return@runCatching null
            val ip = dns.optString("ip").trim()
            if (ip.isBlank()) return@runCatching null
            DnsResolverInfo(
                ip = ip,
                geo = dns.optString("geo").trim(),
            )
        }.getOrNull()
    }

    // 综合各测点结果研判 DNS 泄漏结论
    // vpnMode：proxy 模式无 TUN 分流设备，系统链路 DNS 不适用
    fun evaluateLeakVerdict(
        proxyRunning: Boolean,
        egressLoc: String?,
        proxyDns: DnsResolverInfo?,
        systemDns: DnsResolverInfo?,
        vpnMode: Boolean = false,
    ): LeakVerdict {
        // When the service is not running, this returns before any location is examined, so direct
        // results are never judged.
        if (!proxyRunning) return LeakVerdict.DIRECT_NOT_RUNNING

        val safeLoc = egressLoc?.trim().orEmpty()
        // The egress code must be exactly two letters and not the XX or ZZ placeholders; "", "USA"
        // or "zz" all give INCONCLUSIVE.
        if (!safeLoc.matches(Regex("[A-Za-z]{2}")) || safeLoc.equals("XX", ignoreCase = true) || safeLoc.equals("ZZ", ignoreCase = true)) {
            return LeakVerdict.INCONCLUSIVE
        }

        // A geo string counts only if hasResolverLocation accepts it. Otherwise it is null and
        // counts as neither reliable nor polluted.
        val systemReliable = systemDns?.geo?.takeIf(::hasResolverLocation)
        val proxyReliable = proxyDns?.geo?.takeIf(::hasResolverLocation)
        val isDomestic = safeLoc.equals("CN", ignoreCase = true)
        val systemDnsPolluted = systemReliable?.let(::isDomesticChinaDns) == true
        val proxyDnsPolluted = proxyReliable?.let(::isDomesticChinaDns) == true

        return when {
            // Example: egress "US" with a proxy resolver geo of "Shanghai - China" matches
            // "shanghai", so the verdict is LEAK_RISK. With egress "CN", the branch below needs
            // the system resolver to be domestic while the proxy resolver is reliable and foreign.
            !isDomestic && (systemDnsPolluted || proxyDnsPolluted) -> LeakVerdict.LEAK_RISK
            // 过滤误报：proxy 模式无系统链路 DNS；system geo 不可靠时不能判安全
            isDomestic && systemDnsPolluted && proxyReliable != null && !proxyDnsPolluted ->
                LeakVerdict.LEAK_RISK
            // SAFE needs a reliable proxy resolver. In VPN mode it also needs a reliable system
            // resolver; proxy mode never probes one, so proxy mode skips that requirement.
            proxyReliable != null && (!vpnMode || systemReliable != null) ->
                LeakVerdict.SAFE
            else -> LeakVerdict.INCONCLUSIVE
        }
    }

    private fun hasResolverLocation(geo: String): Boolean {
        // Only the text before the first " - " is judged: "Unknown - AS123" gives false, "Tokyo -
        // AS123" gives true, and a purely numeric source gives false.
        val source = geo.substringBefore(" - ").trim().lowercase(Locale.ROOT)
        return source.any(Char::isLetter) &&
            source !in setOf("unknown", "n/a", "na", "xx", "zz", "未知")
    }

    // 根据解析器归属地判断是否为中国大陆 DNS（排除港澳台）
    fun isDomesticChinaDns(geo: String): Boolean {
        val source = geo.trim().lowercase(Locale.ROOT)
        if (source.isBlank()) return false

        // This exclusion takes priority over both the keyword list and the "cn" token match.
        if (EXCLUDED_GREATER_CHINA_KEYWORDS.any { source.contains(it) }) return false

        return DOMESTIC_CHINA_DNS_KEYWORDS.any { source.contains(it) } ||
            CN_CODE_REGEX.containsMatchIn(source)
    }

    /**
     * Any mode other than the two known ones is shown unchanged.
     */
    fun modeDisplayName(mode: String): String = when (mode) {
        "vpn" -> "VPN 模式"
        "proxy" -> "仅代理模式"
        else -> mode
    }

    private suspend fun <T> probeWithTimeout(block: () -> T): T? {
        val deferred = CoroutineScope(Dispatchers.IO).async { runInterruptible { block() } }
        return withTimeoutOrNull(PROBE_TIMEOUT_MS) { deferred.await() } ?: run {
            deferred.cancel()
            null
        }
    }

    // 在 IO 线程依次执行各测点并汇总为检测报告
    suspend fun runFullCheck(): DnsLeakReport = withContext(Dispatchers.IO) {
        // Service state is read once; the rest of the check uses these snapshots even if the
        // service changes meanwhile.
        val proxyRunning = DataStore.serviceState.started
        val serviceMode = DataStore.serviceMode
        val fakeDnsEnabled = DataStore.enableFakeDns

        // Fake-IP is actually probed only when the proxy is running and shouldUseFakeDns agrees.
        // Otherwise a placeholder is built that is always inactive and marked checked only in VPN
        // mode.
        val fakeIp = if (proxyRunning && shouldUseFakeDns(
                fakeDnsEnabled,
                false,
                serviceMode,
                DataStore.proxyApps,
                DataStore.bypass,
            )
        ) {
            probeFakeIp()
        } else {
            FakeIpProbeResult(
                checked = serviceMode == "vpn",
                enabledInSettings = fakeDnsEnabled,
                active = false,
            )
        }

        // The probes run one after another, not concurrently, and a timeout gives null for that
        // sample only.
        val egressInfo = probeWithTimeout {
            fetchEgressInfo(proxyRunning)
        }
        val proxyDns = probeWithTimeout {
            fetchEdnsInfo(proxyRunning)
        }
        // 仅在 VPN 模式下探测系统链路 DNS
        val systemDns = if (proxyRunning && serviceMode == "vpn") {
            // This is a second fetchEdnsInfo with new random hostnames, sent through the direct
            // client rather than the proxy.
            probeWithTimeout { fetchEdnsInfo(proxyRunning = false) }
        } else {
            null
        }

        val finalVerdict = evaluateLeakVerdict(
            proxyRunning = proxyRunning,
            egressLoc = egressInfo?.second,
            proxyDns = proxyDns,
            systemDns = systemDns,
            vpnMode = serviceMode == "vpn",
        )
        DnsLeakReport(
            serviceRunning = proxyRunning,
            serviceMode = serviceMode,
            fakeIp = fakeIp,
            egressIp = egressInfo?.first,
            egressLoc = egressInfo?.second,
            proxyDns = proxyDns,
            systemDns = systemDns,
            verdict = finalVerdict,
        )
    }

    /**
     * The branch order matters: not running and proxy mode are reported before the settings flag,
     * so a disabled FakeDNS setting is mentioned only for a running VPN-mode service.
     */
    fun formatReport(report: DnsLeakReport): String {
        val sb = StringBuilder()

        sb.append("- 运行状态: ${if (report.serviceRunning) "已连接" else "未启动"} (${modeDisplayName(report.serviceMode)})\n")

        sb.append("- Fake-IP 状态: ")
        when {
            !report.serviceRunning -> sb.append("代理未启动，未启用")
            report.serviceMode == "proxy" -> sb.append("仅代理模式无 TUN 虚拟网卡，不使用 Fake-IP")
            !report.fakeIp.enabledInSettings -> sb.append("设置中未开启 FakeDNS")
            report.fakeIp.active -> sb.append("已生效 (${report.fakeIp.resolvedIps.joinToString(", ")})")
            else -> {
                // The fallback goes from resolved IPs, to the probe's note, to a fixed "no result"
                // text.
                val hint = report.fakeIp.resolvedIps.ifEmpty { listOf(report.fakeIp.note.ifBlank { "未返回结果" }) }
                sb.append("未命中 Fake-IP 网段 (${hint.joinToString(", ")})")
            }
        }
        sb.append("\n")

        sb.append("- 代理出口 IP: ")
        if (report.egressIp.isNullOrBlank()) {
            sb.append("获取超时或不可达")
        } else {
            val locStr = report.egressLoc?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            sb.append("${report.egressIp}$locStr")
        }
        sb.append("\n")

        sb.append("- 代理隧道 DNS 出口: ")
        if (report.proxyDns != null) {
            val loc = report.proxyDns.geo.takeIf { it.isNotBlank() } ?: "归属地未知"
            sb.append("${report.proxyDns.ip} ($loc)")
        } else {
            sb.append("探测超时或不可达")
        }
        sb.append("\n")

        if (report.systemDns != null) {
            val loc = report.systemDns.geo.takeIf { it.isNotBlank() } ?: "归属地未知"
            sb.append("- VPN 系统链路 DNS 出口: ${report.systemDns.ip} ($loc)\n")
        }

        sb.append("- 检测结论: ")
        when (report.verdict) {
            LeakVerdict.SAFE -> sb.append("在取得的样本中未发现明显 DNS 泄漏")
            LeakVerdict.LEAK_RISK -> sb.append("存在 DNS 泄漏风险！部分 DNS 请求仍由中国大陆服务器解析。建议检查「DNS 设置 -> 远程 DNS」是否误填了 local 或国内 DNS，并在手机系统设置中关闭国内「私人 DNS」。")
            LeakVerdict.DIRECT_NOT_RUNNING -> sb.append("当前代理未运行，以上为本机直连网络结果，请先启动代理后再检测。")
            LeakVerdict.INCONCLUSIVE -> sb.append("检测样本不足，暂无法判断是否存在 DNS 泄漏。")
        }

        // trim drops surrounding whitespace from the assembled text.
        return sb.toString().trim()
    }

    fun formatReport(context: Context, report: DnsLeakReport): String {
        // This adapter spreads the argument array into Context.getString as format arguments.
        return formatLocalizedReport(report) { id, args -> context.getString(id, *args) }
    }

    // 使用外部提供的字符串资源解析函数生成本地化报告
    internal fun formatLocalizedReport(
        report: DnsLeakReport,
        getText: (Int, Array<out Any>) -> String,
    ): String {
        // This wrapper packs its varargs into the array that getText expects, so any resolver
        // function, not only a Context, can supply the strings.
        fun text(@StringRes id: Int, vararg args: Any): String = getText(id, args)

        val modeText = when (report.serviceMode) {
            "vpn" -> text(R.string.dns_leak_mode_vpn)
            "proxy" -> text(R.string.dns_leak_mode_proxy)
            else -> report.serviceMode
        }
        val statusText = text(
            if (report.serviceRunning) R.string.dns_leak_status_running else R.string.dns_leak_status_stopped,
            modeText,
        )
        // These branches follow the same priority as formatReport above.
        val fakeIpText = when {
            !report.serviceRunning -> text(R.string.dns_leak_fakeip_not_running)
            report.serviceMode == "proxy" -> text(R.string.dns_leak_fakeip_proxy_na)
            !report.fakeIp.enabledInSettings -> text(R.string.dns_leak_fakeip_disabled)
            else -> text(
                if (report.fakeIp.active) R.string.dns_leak_fakeip_verified else R.string.dns_leak_fakeip_unverified,
                report.fakeIp.resolvedIps.joinToString(", ").ifBlank {
                    report.fakeIp.note.ifBlank { text(R.string.dns_leak_no_result) }
                },
            )
        }
        // The same "unavailable" text also stands in for a missing proxy resolver below.
        val unavailable = text(R.string.dns_leak_egress_unavailable)
        val egressText = if (report.egressIp.isNullOrBlank()) {
            unavailable
        } else {
            val locStr = report.egressLoc?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            "${report.egressIp}$locStr"
        }
        val formatResolver: (DnsResolverInfo) -> String = { resolver ->
            val loc = resolver.geo.takeIf { it.isNotBlank() } ?: "-"
            "${resolver.ip} ($loc)"
        }
        val verdictText = when (report.verdict) {
            LeakVerdict.SAFE -> text(R.string.dns_leak_verdict_safe)
            LeakVerdict.LEAK_RISK -> text(R.string.dns_leak_verdict_risk)
            LeakVerdict.DIRECT_NOT_RUNNING -> text(R.string.dns_leak_verdict_not_running)
            LeakVerdict.INCONCLUSIVE -> text(R.string.dns_leak_verdict_inconclusive)
        }

        // Unlike formatReport, the conclusion is placed second, directly after the status line.
        return buildString {
            append(statusText).append('\n')
            append(text(R.string.dns_leak_conclusion_prefix)).append(verdictText).append('\n')
            append(fakeIpText).append('\n')
            // When the service is stopped, the probes used the direct client, so the direct labels
            // are chosen instead of the proxy ones.
            val egressLabel = if (report.serviceRunning) {
                R.string.dns_leak_egress_label
            } else {
                R.string.dns_leak_direct_egress
            }
            append(text(egressLabel, egressText)).append('\n')
            val dnsLabel = if (report.serviceRunning) {
                R.string.dns_leak_proxy_dns_label
            } else {
                R.string.dns_leak_direct_dns
            }
            append(text(dnsLabel, report.proxyDns?.let(formatResolver) ?: unavailable))
            // The system-resolver line appears only when it was probed, which means the service is
            // running in VPN mode and the probe did not time out.
            report.systemDns?.let { systemDns ->
                append('\n').append(text(R.string.dns_leak_sys_dns_label, formatResolver(systemDns)))
            }
        }
    }
}
