/*
 * Turns IP reputation data into one scored risk report and supplies the country-code helpers used
 * around it. parseScamalyticsHtml scrapes a single HTML page into an IpRiskReport, and
 * fuseRiskReport merges such a report with the ippure, proxyCheck and landing-lookup signals. Both
 * paths build a check map keyed by (group, label), fill in gaps, then pass it through
 * buildCanonicalChecks so every report carries the same fixed check list. Both take severity from
 * parseSeverity. The region helpers read free-form country or city text to decide whether an exit
 * that reports CN was meant to land overseas. The object holds only immutable regexes and tables,
 * so calls share no mutable state.
 */
package io.nekohasekai.sagernet.utils

import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

object IpRiskParser {

    /**
     * HTML comments are stripped before any other regex runs, so markup that is commented out
     * never yields a score, a label or a row.
     */
    private val COMMENT_REGEX = Regex("<!--[\\s\\S]*?-->")
    private val SCORE_REGEX = Regex("""Fraud Score:\s*(\d+)""")
    /**
     * JSON fallback for the score. It only matches when the number is a quoted string, as in
     * "score":"42", and not a bare number.
     */
    private val JSON_SCORE_REGEX = Regex("""\x22score\x22\s*:\s*\x22(\d+)\x22""")
    private val JSON_RISK_REGEX = Regex("""\x22risk\x22\s*:\s*\x22([^\x22]+)\x22""")
    private val PANEL_RISK_REGEX = Regex("""class=\"panel_title[^\"]*\"[^>]*>([^<]+)<""")
    /**
     * Two alternatives. Group 1 captures a section header (a th whose class starts with title).
     * Groups 2 and 3 capture a plain th label and its following td value. The parser tells them
     * apart by whether group 1 is set.
     */
    private val ROW_REGEX = Regex(
        "<th\\s+class=\"title[^\"]*\"[^>]*>([\\s\\S]*?)</th>|" +
            "<th>([\\s\\S]*?)</th>\\s*<td[^>]*>([\\s\\S]*?)</td>",
    )
    private val TAG_REGEX = Regex("<[^>]+>")
    private val SPACE_REGEX = Regex("\\s+")
    /**
     * Non-greedy, so it captures only the text up to the first closing div after the panel_body
     * opening tag.
     */
    private val PANEL_BODY_REGEX = Regex("""<div class=\"panel_body\">([\s\S]*?)</div>""")

    /**
     * Canonical tables pair the exact key matched against parsed row labels with its Chinese
     * display label. List order is the order the checks appear in every report.
     */
    private val CANONICAL_DC_PROXY = listOf(
        "Datacenter" to "数据中心",
        "Residential Proxy" to "住宅代理",
    )
    private val CANONICAL_BLACKLISTS = listOf(
        "Firehol" to "Firehol",
        "IP2ProxyLite" to "IP2ProxyLite",
        "IPsum" to "IPsum",
        "Spamhaus" to "Spamhaus",
        "X4Bnet Spambot" to "X4Bnet Spambot",
    )
    private val CANONICAL_PROXY_TYPES = listOf(
        "Anonymizing VPN" to "匿名 VPN",
        "Tor Exit Node" to "Tor 出口节点",
        "Server" to "服务器",
        "Public Proxy" to "公共代理",
        "Web Proxy" to "Web 代理",
        "Search Engine Robot" to "搜索引擎爬虫",
    )

    /**
     * Always returns 13 items: 2 datacenter, then 5 blacklist, then 6 proxy, in table order. hit
     * is null when the map has no entry. Map entries whose label is not in a table are dropped.
     * Key matching is exact and case-sensitive, so "datacenter" would not fill "Datacenter".
     */
    private fun buildCanonicalChecks(checkMap: Map<Pair<IpRiskGroup, String>, Boolean?>): List<IpRiskCheckItem> {
        val checks = mutableListOf<IpRiskCheckItem>()
        CANONICAL_DC_PROXY.forEach { (key, zh) ->
            checks.add(IpRiskCheckItem(IpRiskGroup.DATACENTER, key, zh, checkMap[IpRiskGroup.DATACENTER to key]))
        }
        CANONICAL_BLACKLISTS.forEach { (key, zh) ->
            checks.add(IpRiskCheckItem(IpRiskGroup.BLACKLIST, key, zh, checkMap[IpRiskGroup.BLACKLIST to key]))
        }
        CANONICAL_PROXY_TYPES.forEach { (key, zh) ->
            checks.add(IpRiskCheckItem(IpRiskGroup.PROXY, key, zh, checkMap[IpRiskGroup.PROXY to key]))
        }
        return checks
    }

    /**
     * Tags become spaces rather than being deleted, so adjacent cells do not run together.
     * Entities are then decoded in map order and whitespace runs are collapsed. Example:
     * "<b>Yes</b>&nbsp;" gives "Yes".
     */
    private fun cleanHtmlText(value: String): String {
        val withoutTags = TAG_REGEX.replace(value, " ")
        return HTML_ENTITIES.entries.fold(withoutTags) { text, (entity, repl) ->
            text.replace(entity, repl)
        }.replace(SPACE_REGEX, " ").trim()
    }

    /**
     * mapOf keeps insertion order, so &amp; is replaced before the others. A doubly encoded
     * "&amp;lt;" therefore ends as "<".
     */
    private val HTML_ENTITIES = mapOf(
        "&amp;" to "&",
        "&nbsp;" to " ",
        "&lt;" to "<",
        "&gt;" to ">",
        "&quot;" to "\"",
        "&#39;" to "'",
        "&rsquo;" to "’",
    )

    /**
     * Blank input gives an empty string. An "as" prefix in any case is upper-cased, and anything
     * else gets "AS" prepended. Example: "as123" gives "AS123", and "123" gives "AS123".
     */
    private fun formatAsn(asn: String): String {
        val trimmed = asn.trim()
        if (trimmed.isEmpty()) return ""
        return if (trimmed.startsWith("AS", ignoreCase = true)) {
            trimmed.uppercase(Locale.US)
        } else {
            "AS$trimmed"
        }
    }

    /**
     * True if any CJK or flag marker appears as a substring, or if "cn" or "china" stands as a
     * whole word. Example: "CN-HK relay" is true, while "Cnet" is false because a letter follows
     * "cn".
     */
    private fun hasExplicitChinaMarker(value: String): Boolean {
        if (value.isBlank()) return false
        val lower = value.lowercase(Locale.US)
        if (CHINA_EXPLICIT_MARKERS.any { lower.contains(it.lowercase(Locale.US)) }) {
            return true
        }
        return Pattern.compile(
            "(?i)(^|[^a-z0-9])(cn|china)([^a-z0-9]|$)",
        ).matcher(value).find()
    }

    private val CHINA_EXPLICIT_MARKERS = listOf(
        "🇨🇳",
        "中国",
        "中國",
        "回国",
        "回國",
        "国内",
        "國內",
        "大陆",
        "大陸",
    )

    /**
     * Regions are tried in list order and the first hit wins. Blank text or no hit returns an
     * empty string.
     */
    private fun extractOverseasCodeFromText(value: String): String {
        if (value.isBlank()) return ""
        val lower = value.lowercase(Locale.US)
        OVERSEAS_REGION_PATTERNS.forEach { (code, markers) ->
            val hit = markers.any { marker ->
                // Pure ASCII words need word boundaries; everything else is a plain substring match
                if (marker.all { it.isLetter() && it.code < 128 }) {
                    Pattern.compile("(?i)(^|[^a-z0-9])${Pattern.quote(marker)}([^a-z0-9]|$)")
                        .matcher(value)
                        .find()
                } else {
                    // The substring check runs on the lower-cased text, so ASCII markers with
                    // spaces match case-insensitively. CJK and flag markers are unaffected by
                    // lowering.
                    lower.contains(marker)
                }
            }
            if (hit) return code
        }
        return ""
    }

    /**
     * Order matters when text names several places, because earlier regions win. IN and IT have no
     * bare two-letter code, so "in" and "it" as ordinary words never select them.
     */
    private val OVERSEAS_REGION_PATTERNS: List<Pair<String, List<String>>> = listOf(
        "HK" to listOf("🇭🇰", "香港", "hong kong", "hongkong", "hk"),
        "JP" to listOf("🇯🇵", "日本", "东京", "東京", "大阪", "名古屋", "japan", "tokyo", "osaka", "jp"),
        "SG" to listOf("🇸🇬", "新加坡", "狮城", "獅城", "singapore", "sg"),
        "TW" to listOf("🇹🇼", "台湾", "台灣", "台北", "高雄", "taiwan", "taipei", "tw"),
        "US" to listOf("🇺🇸", "美国", "美國", "洛杉矶", "硅谷", "西雅图", "纽约", "芝加哥", "达拉斯", "圣何塞", "united states", "america", "los angeles", "silicon valley", "usa", "us"),
        "KR" to listOf("🇰🇷", "韩国", "韓國", "首尔", "首爾", "korea", "seoul", "kr"),
        "GB" to listOf("🇬🇧", "英国", "英國", "伦敦", "倫敦", "united kingdom", "great britain", "london", "uk", "gb"),
        "DE" to listOf("🇩🇪", "德国", "德國", "法兰克福", "法蘭克福", "germany", "frankfurt", "de"),
        "FR" to listOf("🇫🇷", "法国", "法國", "巴黎", "france", "paris", "fr"),
        "CA" to listOf("🇨🇦", "加拿大", "多伦多", "温哥华", "canada", "toronto", "vancouver", "ca"),
        "AU" to listOf("🇦🇺", "澳大利亚", "澳洲", "悉尼", "墨尔本", "australia", "sydney", "au"),
        "NL" to listOf("🇳🇱", "荷兰", "荷蘭", "阿姆斯特丹", "netherlands", "amsterdam", "nl"),
        "RU" to listOf("🇷🇺", "俄罗斯", "俄羅斯", "莫斯科", "russia", "moscow", "ru"),
        "TR" to listOf("🇹🇷", "土耳其", "伊斯坦布尔", "turkey", "istanbul", "tr"),
        "IN" to listOf("🇮🇳", "印度", "孟买", "india", "mumbai"),
        "MY" to listOf("🇲🇾", "马来西亚", "馬來西亞", "大马", "malaysia", "my"),
        "TH" to listOf("🇹🇭", "泰国", "泰國", "曼谷", "thailand", "bangkok", "th"),
        "VN" to listOf("🇻🇳", "越南", "胡志明", "vietnam", "vn"),
        "PH" to listOf("🇵🇭", "菲律宾", "菲律賓", "philippines", "ph"),
        "AR" to listOf("🇦🇷", "阿根廷", "argentina", "ar"),
        "BR" to listOf("🇧🇷", "巴西", "brazil", "br"),
        "CH" to listOf("🇨🇭", "瑞士", "苏黎世", "switzerland", "zurich", "ch"),
        "SE" to listOf("🇸🇪", "瑞典", "斯德哥尔摩", "sweden", "stockholm", "se"),
        "IT" to listOf("🇮🇹", "意大利", "米兰", "罗马", "italy", "milan"),
        "ES" to listOf("🇪🇸", "西班牙", "马德里", "spain", "madrid", "es"),
        "ID" to listOf("🇮🇩", "印尼", "印度尼西亚", "雅加达", "indonesia", "jakarta"),
        "AE" to listOf("🇦🇪", "阿联酋", "迪拜", "dubai", "uae", "ae"),
    )

    /**
     * Maps each letter to its Unicode regional-indicator symbol. Example: "JP" gives 'J' (0x4A) -
     * 0x41 + 0x1F1E6 = 0x1F1EF and 'P' gives 0x1F1F5, which render as the Japanese flag. Invalid
     * or empty codes get the globe.
     */
    fun countryCodeToFlagEmoji(countryCode: String?): String {
        val normalized = normalizeCountryCode(countryCode)
        if (normalized.isEmpty()) {
            return "🌐"
        }
        // normalizeCountryCode guarantees exactly two A–Z letters here, so both indices exist and
        // the offsets stay within the regional-indicator range.
        val first = Character.codePointAt(normalized, 0) - 0x41 + 0x1F1E6
        val second = Character.codePointAt(normalized, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    /**
     * Country text is checked before city text. A China marker in the country returns an empty
     * string even if the city names an overseas place. A China marker in the city only blocks once
     * the country text has matched no overseas region. Example: ("🇯🇵 Tokyo", null) gives "JP".
     */
    fun expectedOverseasCountryCode(countryText: String?, cityText: String? = null): String {
        val country = countryText.orEmpty().trim()
        val city = cityText.orEmpty().trim()
        if (hasExplicitChinaMarker(country)) return ""
        extractOverseasCodeFromText(country).takeIf { it.isNotEmpty() }?.let { return it }
        if (hasExplicitChinaMarker(city)) return ""
        return extractOverseasCodeFromText(city)
    }

    /**
     * Returns null only when all three scoring sources are null. landingInfo alone never produces
     * a report. Inferred checks only fill entries the scamalytics report left null, except
     * Residential Proxy, which can be forced to true.
     */
    fun fuseRiskReport(
        source: String,
        scamalytics: IpRiskReport?,
        ippure: IpPureRiskSignal?,
        proxyCheck: ProxyCheckSignal?,
        landingInfo: LandingIpInfo? = null,
    ): IpRiskReport? {
        if (scamalytics == null && ippure == null && proxyCheck == null) {
            return null
        }

        // Scores from ippure and proxyCheck are clamped to 0..100. The scamalytics score is used
        // as given.
        val scamalyticsRiskScore = scamalytics?.scamalyticsScore ?: scamalytics?.score
        val residentialProxyScore = scamalytics?.residentialProxyScore
        val pureFraudScore = ippure?.fraudScore?.coerceIn(0, 100)
        val proxyCheckRiskScore = proxyCheck?.risk?.coerceIn(0, 100)
        val proxyCheckIsProxy = proxyCheck?.isProxy == true
        val proxyCheckType = proxyCheck?.type.orEmpty().lowercase(Locale.US)
        val pureResidential = ippure?.isResidential == true

        val checkMap = mutableMapOf<Pair<IpRiskGroup, String>, Boolean?>()
        scamalytics?.checks?.forEach { item ->
            checkMap[item.group to item.key] = item.hit
        }

        // ProxyCheck types that count as hosting evidence. proxyCheckType is already lower-cased,
        // so the comparison ignores case.
        val proxyCheckHostingType = proxyCheckType == "vpn" ||
            proxyCheckType == "hosting" ||
            proxyCheckType == "compromised server"
        // Residential evidence is either an explicit Datacenter "no" from scamalytics or a
        // ProxyCheck type of residential that is not flagged as a proxy. It stops the landing
        // hosting flag and an ippure non-residential flag from counting as an exit node.
        val residentialEvidence = checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == false ||
            (proxyCheckType == "residential" && !proxyCheckIsProxy)
        // A hosting flag from a geojs.io lookup is never trusted here.
        val ipApiHosting = landingInfo?.isHosting == true &&
            landingInfo.source != "geojs.io" &&
            !residentialEvidence
        // Any one of these signals is enough to treat the IP as a hosting or exit node.
        // hasExitNode later sets a score floor of 35.
        val hasExitNode = checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == true ||
            checkMap[IpRiskGroup.PROXY to "Server"] == true ||
            ipApiHosting ||
            (ippure?.isResidential == false && !residentialEvidence) ||
            proxyCheckHostingType

        // Only an unknown Datacenter entry is inferred. An explicit scamalytics "no" is kept even
        // when other sources suggest hosting.
        if (hasExitNode && checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == null) {
            checkMap[IpRiskGroup.DATACENTER to "Datacenter"] = true
        } else if ((pureResidential || proxyCheckType == "residential") &&
            checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == null &&
            !proxyCheckHostingType
        ) {
            // 仅 IPPure/residential 类型，无机房证据 → 判为家宽
            checkMap[IpRiskGroup.DATACENTER to "Datacenter"] = false
        }

        // The landing lookup's VPN and Tor flags only set these entries when scamalytics reported
        // nothing for them, and they never clear a true value.
        if (checkMap[IpRiskGroup.PROXY to "Server"] == null && (proxyCheckHostingType || ipApiHosting)) {
            checkMap[IpRiskGroup.PROXY to "Server"] = true
        }
        if (checkMap[IpRiskGroup.PROXY to "Anonymizing VPN"] == null && landingInfo?.isVpn == true) {
            checkMap[IpRiskGroup.PROXY to "Anonymizing VPN"] = true
        }
        if (checkMap[IpRiskGroup.PROXY to "Tor Exit Node"] == null && landingInfo?.isTor == true) {
            checkMap[IpRiskGroup.PROXY to "Tor Exit Node"] = true
        }

        // The flag is set by a true check or by a sub-score of 25 or more. Example: a sub-score of
        // 30 with no check row still marks Residential Proxy true.
        val residentialProxyFlagged = checkMap[IpRiskGroup.DATACENTER to "Residential Proxy"] == true ||
            residentialProxyScore != null && residentialProxyScore >= 25
        if (residentialProxyFlagged) {
            checkMap[IpRiskGroup.DATACENTER to "Residential Proxy"] = true
        }

        // Counts every BLACKLIST entry set to true, including labels outside the canonical table.
        val blacklistHits = checkMap.count { (key, value) ->
            key.first == IpRiskGroup.BLACKLIST && value == true
        }

        val torHit = checkMap[IpRiskGroup.PROXY to "Tor Exit Node"] == true
        val vpnHit = checkMap[IpRiskGroup.PROXY to "Anonymizing VPN"] == true
        val proxyOrRelayHit = checkMap[IpRiskGroup.PROXY to "Public Proxy"] == true ||
            checkMap[IpRiskGroup.PROXY to "Web Proxy"] == true
        val broadcasting = ippure?.isBroadcast == true

        // 仅当无机房出口、非当前代理、无黑名单命中且欺诈分极低时，才忽略 residential_proxy。
        val residentialProxyIgnored = residentialProxyFlagged &&
            !hasExitNode &&
            !proxyCheckIsProxy &&
            blacklistHits == 0 &&
            (scamalyticsRiskScore ?: 0) <= 5 &&
            (residentialProxyScore == null || residentialProxyScore < 75)

        // Candidate scores. Their maximum is the base, and the floors below can only raise it.
        val scores = buildList {
            scamalyticsRiskScore?.let { add(it) }
            pureFraudScore?.let { add(it) }
            if (residentialProxyScore != null && residentialProxyScore > 0) {
                // A residential sub-score is damped into a fixed band. Example: 40 ignored gives
                // 40*0.42=16.8, so 16 within 15..25. Not ignored it gives 27.2, so 27, lifted to
                // the band minimum of 30.
                add(
                    if (residentialProxyIgnored) {
                        (residentialProxyScore * 0.42).toInt().coerceIn(15, 25)
                    } else {
                        (residentialProxyScore * 0.68).toInt().coerceIn(30, 75)
                    },
                )
            }
            if (proxyCheckRiskScore != null) {
                when {
                    // For a confirmed proxy with a high ProxyCheck risk, the score is blended when
                    // scamalytics gives at least 15. Example: 20 and 80 give 9+44=53. Otherwise
                    // the risk is capped, for example 80 becomes 52. A risk of 0 adds nothing.
                    proxyCheckIsProxy && proxyCheckRiskScore >= 60 -> {
                        val blended = if (scamalyticsRiskScore != null && scamalyticsRiskScore >= 15) {
                            (scamalyticsRiskScore * 0.45 + proxyCheckRiskScore * 0.55).toInt()
                        } else {
                            minOf(proxyCheckRiskScore, 52)
                        }
                        add(blended)
                    }
                    proxyCheckRiskScore > 0 -> add(proxyCheckRiskScore)
                }
            }
        }
        // With no candidates the base is 0.
        var combined = scores.maxOrNull() ?: 0

        if (residentialProxyFlagged) {
            combined = max(combined, if (residentialProxyIgnored) 15 else 35)
        }
        if (hasExitNode) {
            combined = max(combined, 35)
        }
        // A broadcast IP adds 8 points, capped at 95, but is lifted to at least 22 when low.
        // Example: 10 becomes 22, 40 becomes 48, 90 becomes 95, and 97 stays 97 because max keeps
        // the larger value.
        if (broadcasting) {
            combined = if (combined < 15) {
                max(combined, 22)
            } else {
                max(combined, (combined + 8).coerceAtMost(95))
            }
        }
        if (proxyOrRelayHit) {
            combined = max(combined, 60)
        }
        if (vpnHit) {
            combined = max(combined, 60)
        }
        // The first blacklist hit floors at 72, and each extra hit adds 7, counting at most three
        // extras. Example: 1 hit gives 72, 2 give 79, and 4 or more give 93.
        if (blacklistHits >= 1) {
            combined = max(combined, (72 + min(blacklistHits - 1, 3) * 7).coerceAtMost(95))
        }
        if (torHit) {
            combined = max(combined, 85)
        }

        // Strong raw scores are applied after every floor, so a high single-source score always
        // survives into the result. The thresholds are 70 for scamalytics and ippure and 80 for
        // ProxyCheck.
        scamalyticsRiskScore
            ?.takeIf { it >= 70 }
            ?.let { combined = max(combined, it) }
        pureFraudScore
            ?.takeIf { it >= 70 }
            ?.let { combined = max(combined, it) }
        proxyCheckRiskScore
            ?.takeIf { it >= 80 }
            ?.let { combined = max(combined, it) }

        combined = combined.coerceIn(0, 100)
        // An empty label makes severity depend on the score alone.
        val severity = parseSeverity("", combined)
        val checks = buildCanonicalChecks(checkMap)

        // Metadata uses the first non-empty value in the order scamalytics, ippure, landing. The
        // country code must also pass normalizeCountryCode, so an invalid code from an earlier
        // source is skipped.
        val countryCode = listOf(
            scamalytics?.countryCode,
            ippure?.countryCode,
            landingInfo?.countryCode,
        ).firstNotNullOfOrNull { cc ->
            normalizeCountryCode(cc).takeIf { it.isNotEmpty() }
        }.orEmpty()

        // The country name falls back to the resolved code when no source gives a name.
        val country = listOf(
            scamalytics?.country,
            ippure?.country,
            landingInfo?.country,
            countryCode,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        val region = listOf(
            scamalytics?.region,
            ippure?.region,
            landingInfo?.region,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        val city = listOf(
            scamalytics?.city,
            ippure?.city,
            landingInfo?.city,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        // Only the ippure ASN is passed through formatAsn here. The other sources are used as they
        // are after trimming.
        val asn = listOf(
            scamalytics?.asn,
            ippure?.asn?.let { formatAsn(it) },
            landingInfo?.asn,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        // ISP precedence puts the ProxyCheck provider ahead of the ippure org, and org in turn
        // falls back to the resolved ISP.
        val isp = listOf(
            scamalytics?.isp,
            proxyCheck?.provider,
            ippure?.org,
            landingInfo?.isp,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        val org = listOf(
            scamalytics?.org,
            proxyCheck?.org,
            ippure?.org,
            landingInfo?.org,
            isp,
        ).firstNotNullOfOrNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()

        // Source names are listed in a fixed order regardless of which source scored highest.
        val sourceList = buildList {
            if (ippure != null) add("IPPure")
            if (proxyCheck != null) add("ProxyCheck")
            if (scamalytics != null) add("Scamalytics")
        }.joinToString(" · ").ifBlank { "Scamalytics" }

        // The summary opens with the combined score and severity, then adds one bullet per present
        // source. Each bullet is preceded by a line break, so there is no trailing newline.
        val summary = buildString {
            appendLine("综合风险评分：$combined / 100（${severity.zhLabel}）")
            append("各数据源原始检测明细：")

            ippure?.let { signal ->
                val score = signal.fraudScore?.toString() ?: "未知"
                // A null isResidential or isBroadcast adds no flag, and with no flags the
                // parenthesised suffix is omitted.
                val flags = buildList {
                    if (signal.isResidential == true) add("住宅 IP")
                    else if (signal.isResidential == false) add("机房/非住宅 IP")
                    if (signal.isBroadcast == true) add("广播 IP")
                    else if (signal.isBroadcast == false) add("原生 IP")
                }.joinToString(" · ")
                val suffix = if (flags.isNotEmpty()) "（$flags）" else ""
                appendLine()
                append("• IPPure 纯净度分：$score$suffix")
            }

            proxyCheck?.let { signal ->
                val score = signal.risk?.toString() ?: "未知"
                val typeStr = signal.type?.takeIf { it.isNotBlank() }?.let { "（类型：$it）" }.orEmpty()
                appendLine()
                append("• ProxyCheck 风险分：$score$typeStr")
            }

            scamalytics?.let { s ->
                appendLine()
                // The printed value is the scamalytics score as resolved above, not the combined
                // score.
                append("• Scamalytics 欺诈分：$scamalyticsRiskScore")
                if (s.residentialProxyScore != null) {
                    val provider = s.residentialProxyProvider.takeIf { it.isNotBlank() }
                        ?.let { " · $it" }.orEmpty()
                    append("（住宅代理子分：${s.residentialProxyScore}$provider）")
                }
            }

            // The analysis note is appended after a blank line, and only when non-blank after
            // trimming.
            val analysisNote = scamalytics?.analysisNote?.trim().orEmpty()
            if (scamalytics != null && analysisNote.isNotEmpty()) {
                appendLine()
                appendLine()
                append("Scamalytics 说明：")
                append('\n')
                append(analysisNote)
            }
        }

        return IpRiskReport(
            ip = source,
            score = combined,
            severity = severity,
            country = country,
            countryCode = countryCode,
            countryFlag = countryCodeToFlagEmoji(countryCode),
            region = region,
            city = city,
            asn = asn,
            isp = isp,
            org = org,
            hostname = scamalytics?.hostname.orEmpty(),
            checks = checks,
            analysisNote = scamalytics?.analysisNote.orEmpty(),
            scoreBreakdownNote = summary,
            scamalyticsScore = scamalyticsRiskScore,
            residentialProxyScore = residentialProxyScore,
            residentialProxyProvider = scamalytics?.residentialProxyProvider.orEmpty(),
            ippureScore = pureFraudScore,
            proxyCheckScore = proxyCheckRiskScore,
            proxyCheckType = proxyCheck?.type.orEmpty(),
            isBroadcastIp = ippure?.isBroadcast,
            isResidentialIp = ippure?.isResidential,
            source = sourceList,
        )
    }

    /**
     * Returns null for blank HTML or when no score is found or the score text is not an integer.
     * The rows are then walked in document order. Each header sets the current section, and the
     * pairs are routed into checks, residential-proxy fields or general info.
     */
    fun parseScamalyticsHtml(source: String, html: String): IpRiskReport? {
        if (html.isBlank()) return null
        val clean = html.replace(COMMENT_REGEX, "")
        // The visible "Fraud Score:" text is tried first. The JSON field is only a fallback.
        val scoreText = SCORE_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?: JSON_SCORE_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?: return null
        val scamalyticsScore = scoreText.toIntOrNull()?.coerceIn(0, 100) ?: return null
        // The risk label is taken from JSON first, then the panel title. An empty label leaves
        // severity to the score.
        val riskLabel = JSON_RISK_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?: PANEL_RISK_REGEX.find(clean)?.groupValues?.getOrNull(1)
            ?: ""
        val severity = parseSeverity(riskLabel, scamalyticsScore)

        var currentSection = ""
        var residentialProxyScore: Int? = null
        var residentialProxyProvider = ""

        val infoMap = mutableMapOf<String, String>()
        val checkMap = mutableMapOf<Pair<IpRiskGroup, String>, Boolean?>()

        for (match in ROW_REGEX.findAll(clean)) {
            val groups = match.groups
            val sectionHeader = groups[1]?.value
            if (sectionHeader != null) {
                // Section names are compared in lower case, so header case does not matter. The
                // current section stays set until the next header.
                currentSection = cleanHtmlText(sectionHeader).lowercase(Locale.US)
                continue
            }

            val label = cleanHtmlText(groups[2]?.value ?: "")
            val value = cleanHtmlText(groups[3]?.value ?: "")
            // Rows with an empty label or value after cleaning are skipped and do not change the
            // section.
            if (label.isEmpty() || value.isEmpty()) continue

            val group = when {
                currentSection == "datacenter" -> IpRiskGroup.DATACENTER
                currentSection == "external blacklists" -> IpRiskGroup.BLACKLIST
                currentSection == "proxies" -> IpRiskGroup.PROXY
                // Inside the residential proxy section, only the row labelled exactly "Residential
                // Proxy" becomes a check. The other rows there are handled below.
                currentSection == "residential proxy" && label == "Residential Proxy" -> IpRiskGroup.DATACENTER
                else -> null
            }

            if (group == null) {
                // Residential proxy section rows never reach infoMap. Rows with labels other than
                // the three handled here are dropped. The Datacenter row only fills an unset
                // entry, and a later datacenter section can still overwrite it.
                if (currentSection == "residential proxy") {
                    when {
                        label.equals("Score", ignoreCase = true) ->
                            value.toIntOrNull()?.let { residentialProxyScore = it.coerceIn(0, 100) }
                        label.equals("Last Proxy Provider", ignoreCase = true) &&
                            !value.equals("n/a", ignoreCase = true) ->
                            residentialProxyProvider = value
                        label.equals("Datacenter", ignoreCase = true) &&
                            checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == null ->
                            when (value.lowercase(Locale.US)) {
                                "yes" -> checkMap[IpRiskGroup.DATACENTER to "Datacenter"] = true
                                "no" -> checkMap[IpRiskGroup.DATACENTER to "Datacenter"] = false
                            }
                    }
                    continue
                }
                // For general info the first non-"n/a" value for a label wins, and later
                // duplicates are ignored.
                if (!value.equals("n/a", ignoreCase = true) && !infoMap.containsKey(label)) {
                    infoMap[label] = value
                }
                continue
            }

            // Values other than yes and no are stored as null, so a later duplicate label
            // overwrites an earlier yes or no.
            val hit = when (value.lowercase(Locale.US)) {
                "yes" -> true
                "no" -> false
                else -> null
            }
            checkMap[group to label] = hit
        }

        // A Server hit in the proxies section implies Datacenter, but only when no Datacenter row
        // gave an answer.
        val datacenterHit = checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == true ||
            checkMap[IpRiskGroup.PROXY to "Server"] == true
        if (datacenterHit && checkMap[IpRiskGroup.DATACENTER to "Datacenter"] == null) {
            checkMap[IpRiskGroup.DATACENTER to "Datacenter"] = true
        }

        val checks = buildCanonicalChecks(checkMap)

        // The info keys must match the page labels exactly, and missing ones give empty strings.
        // The country name falls back to the normalized code.
        val asn = infoMap["ASN"].orEmpty().let { formatAsn(it) }
        val countryCode = normalizeCountryCode(infoMap["Country Code"])
        val country = infoMap["Country Name"]?.trim()?.takeIf { it.isNotEmpty() } ?: countryCode
        val region = infoMap["State / Province"]?.trim().orEmpty()
        val city = infoMap["City"]?.trim().orEmpty()
        val org = infoMap["Organization Name"]?.trim().orEmpty()
        val isp = infoMap["ISP Name"]?.trim().orEmpty()
        val hostname = infoMap["Hostname"]?.trim().orEmpty()

        var analysisNote: String? = null
        PANEL_BODY_REGEX.find(clean)?.groupValues?.getOrNull(1)?.let { panel ->
            cleanHtmlText(panel).takeIf { it.isNotEmpty() }?.let { analysisNote = it }
        }

        return IpRiskReport(
            ip = source,
            score = scamalyticsScore,
            severity = severity,
            country = country,
            countryCode = countryCode,
            countryFlag = countryCodeToFlagEmoji(countryCode),
            region = region,
            city = city,
            asn = asn,
            isp = isp,
            org = org,
            hostname = hostname,
            checks = checks,
            analysisNote = analysisNote.orEmpty(),
            scamalyticsScore = scamalyticsScore,
            residentialProxyScore = residentialProxyScore,
            residentialProxyProvider = residentialProxyProvider,
        )
    }

    /**
     * A text label wins over the score. "very high" is tested before "high" because it contains
     * it. With no recognised label, the thresholds are 90, 60 and 30. Example: ("", 59) gives
     * MEDIUM.
     */
    private fun parseSeverity(level: String, score: Int): IpRiskSeverity {
        val normalized = level.lowercase(Locale.US)
        return when {
            normalized.contains("very high") -> IpRiskSeverity.VERY_HIGH
            normalized.contains("high") -> IpRiskSeverity.HIGH
            normalized.contains("medium") -> IpRiskSeverity.MEDIUM
            normalized.contains("low") -> IpRiskSeverity.LOW
            score >= 90 -> IpRiskSeverity.VERY_HIGH
            score >= 60 -> IpRiskSeverity.HIGH
            score >= 30 -> IpRiskSeverity.MEDIUM
            else -> IpRiskSeverity.LOW
        }
    }

    /**
     * True only when the exit resolves to CN while the landing country or city text names an
     * overseas region without any China marker.
     */
    fun shouldGuardUnexpectedCn(
        exitCountryCode: String?,
        landingCountry: String?,
        landingCity: String? = null,
    ): Boolean = normalizeCountryCode(exitCountryCode) == "CN" &&
        expectedOverseasCountryCode(landingCountry, landingCity).isNotEmpty()

    /**
     * The scamalytics code wins whenever it is a valid two-letter code. Otherwise the ipApi code
     * is used, and it may also end up empty.
     */
    fun resolvePreferredCountryCode(scamalyticsCountryCode: String?, ipApiCountryCode: String?): String {
        val preferred = normalizeCountryCode(scamalyticsCountryCode)
        if (preferred.isNotEmpty()) return preferred
        return normalizeCountryCode(ipApiCountryCode)
    }

    /**
     * The code is trimmed and upper-cased, and UK is mapped to GB. XX, and anything that is not
     * exactly two A–Z letters, gives an empty string. Examples: " uk " gives "GB", and "USA" gives
     * "".
     */
    fun normalizeCountryCode(code: String?): String {
        val raw = (code ?: "").trim().uppercase(Locale.US)
        val normalized = when (raw) {
            "UK" -> "GB"
            else -> raw
        }
        if (normalized == "XX") return ""
        if (normalized.length != 2 || normalized.any { it !in 'A'..'Z' }) return ""
        return normalized
    }
}
