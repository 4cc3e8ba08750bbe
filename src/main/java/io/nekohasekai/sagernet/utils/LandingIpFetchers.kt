/*
 * The lookup services behind LandingIpManager, one function each, in the shape its chains call:
 * (rawIp, traceCc, ua, startTime, myGen). A blank rawIp asks about the caller's own exit. Every
 * answer becomes a LandingIpInfo whose latency counts from startTime; a country code missing from
 * the answer is taken from traceCc, the code an earlier egress probe saw. A service that answers
 * nothing usable gives null. Some services only report the exit they are reached from; the
 * chains check the reported ip against the one they asked about.
 */
package io.nekohasekai.sagernet.utils

import org.json.JSONObject
import java.net.URLEncoder

/**
 * Percent-encodes an address for a path or query part, so an IPv6 literal such as ::1 goes out as
 * %3A%3A1.
 */
private fun String.urlPart(): String = URLEncoder.encode(this, "UTF-8")

/**
 * isNull is true for a missing key and for JSON null; checking it first stops optString from
 * turning JSON null into the text "null".
 */
private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key).trim()

/**
 * Three states: true or false when given, null when missing or JSON null, so an unknown flag stays
 * apart from false.
 */
private fun JSONObject.flag(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null

/** "15169", 15169 and "as15169 Google" all give "AS15169"; blank stays blank. */
private fun asnOf(raw: String): String {
    // Only the first word counts: "as15169 Google" gives "as15169", and a numeric 15169 arrives as
    // "15169" through str.
    val first = raw.trim().substringBefore(' ')
    if (first.isEmpty()) return ""
    // The AS prefix is matched in any case and uppercased; a bare number gets "AS" put in front.
    return if (first.startsWith("AS", ignoreCase = true)) first.uppercase() else "AS$first"
}

/** The name after the ASN in "AS15169 Google LLC". */
private fun asnOwner(raw: String): String =
    raw.trim().let { if (it.startsWith("AS", ignoreCase = true)) it.substringAfter(' ', "") else it }.trim()

/**
 * Builds every fetcher's LandingIpInfo, so the fallbacks here hold for all services.
 */
private fun LandingIpManager.landingInfo(
    source: String,
    startTime: Long,
    traceCc: String,
    ip: String,
    country: String,
    countryCode: String,
    region: String,
    city: String,
    isp: String,
    org: String,
    asn: String,
    isHosting: Boolean? = null,
    isProxy: Boolean? = null,
    isVpn: Boolean? = null,
    isTor: Boolean? = null,
    fraudScore: Int? = null,
): LandingIpInfo? {
    // A service that gives no ip, or only blanks, yields null even when the rest of its answer is
    // filled in.
    if (ip.isBlank()) return null
    // The answer's code wins; traceCc is used only when the answer's code normalizes to empty.
    val cc = IpRiskParser.normalizeCountryCode(countryCode).ifEmpty { IpRiskParser.normalizeCountryCode(traceCc) }
    // One clock reading feeds latencyMs, queryTimestamp and fetchedAt so they agree; startTime
    // 1000 and now 1350 give a latency of 350 ms.
    val now = System.currentTimeMillis()
    // A blank country name is filled from the code in the device language, isp and org stand in
    // for each other (only org "X" gives both "X"), and the ASN goes through asnOf.
    return LandingIpInfo(
        ip = ip.trim(),
        country = country.ifBlank { if (cc.isNotEmpty()) localizeCountry(cc, cc) else "" },
        countryCode = cc,
        countryFlag = if (cc.isNotEmpty()) countryCodeToFlagEmoji(cc) else "",
        city = city,
        region = region,
        isp = isp.ifBlank { org },
        org = org.ifBlank { isp },
        asn = asnOf(asn),
        latencyMs = now - startTime,
        queryTimestamp = now,
        isHosting = isHosting,
        isProxy = isProxy,
        isVpn = isVpn,
        isTor = isTor,
        source = source,
        fraudScore = fraudScore,
        fetchedAt = now,
    )
}

/**
 * Null when the request gives no body or the body is not a JSON object, such as an HTML error
 * page, so callers never see a parse exception.
 */
private suspend fun LandingIpManager.getJson(url: String, ua: String, myGen: Long?): JSONObject? {
    val body = executeStrictGet(url, ua, myGen) ?: return null
    return runCatching { JSONObject(body) }.getOrNull()
}

/** ip-api.com (plain http on its free endpoint). */
suspend fun LandingIpManager.fetchFromIpApiCom(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    // The fields list trims the answer; "as" carries the ASN and owner together, and asnOf keeps
    // only its first word.
    val json = getJson(
        "http://ip-api.com/json/${rawIp.urlPart()}?fields=status,message,country,countryCode,regionName,city,isp,org,as,proxy,hosting,query",
        ua, myGen,
    ) ?: return null
    // Any status but "success", a missing one included, gives null.
    if (json.str("status") != "success") return null
    return landingInfo(
        "ip-api.com", startTime, traceCc, json.str("query"), json.str("country"), json.str("countryCode"),
        json.str("regionName"), json.str("city"), json.str("isp"), json.str("org"), json.str("as"),
        isHosting = json.flag("hosting"), isProxy = json.flag("proxy"),
    )
}

suspend fun LandingIpManager.fetchFromIpLocate(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val json = getJson("https://iplocate.io/api/lookup/${rawIp.urlPart()}", ua, myGen) ?: return null
    // Missing nested objects become empty ones, so str gives "" and flag gives null with no null
    // checks.
    val asn = json.optJSONObject("asn") ?: JSONObject()
    val privacy = json.optJSONObject("privacy") ?: JSONObject()
    // isp comes from the ASN block's name, org from the company block's name.
    return landingInfo(
        "iplocate.io", startTime, traceCc, json.str("ip"), json.str("country"), json.str("country_code"),
        json.str("subdivision"), json.str("city"), asn.str("name"),
        json.optJSONObject("company")?.str("name").orEmpty(), asn.str("asn"),
        isHosting = privacy.flag("is_hosting"), isProxy = privacy.flag("is_proxy"),
        isVpn = privacy.flag("is_vpn"), isTor = privacy.flag("is_tor"),
    )
}

suspend fun LandingIpManager.fetchFromGeoJs(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    // The own-exit lookup uses its own path rather than an empty address segment.
    val url = if (rawIp.isBlank()) {
        "https://get.geojs.io/v1/ip/geo.json"
    } else {
        "https://get.geojs.io/v1/ip/geo/${rawIp.urlPart()}.json"
    }
    val json = getJson(url, ua, myGen) ?: return null
    // organization_name is preferred; otherwise the organization text loses its ASN: "AS15169
    // Google LLC" gives "Google LLC".
    val owner = json.str("organization_name").ifBlank { asnOwner(json.str("organization")) }
    // The one owner name fills both isp and org.
    return landingInfo(
        "geojs.io", startTime, traceCc, json.str("ip"), json.str("country"), json.str("country_code"),
        json.str("region"), json.str("city"), owner, owner, json.str("asn"),
    )
}

suspend fun LandingIpManager.fetchFromIpQueryIo(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val json = getJson("https://api.ipquery.io/${rawIp.urlPart()}?format=json", ua, myGen) ?: return null
    val isp = json.optJSONObject("isp") ?: JSONObject()
    val location = json.optJSONObject("location") ?: JSONObject()
    val risk = json.optJSONObject("risk") ?: JSONObject()
    // The country fields sit under location, and is_datacenter feeds isHosting.
    return landingInfo(
        "ipquery.io", startTime, traceCc, json.str("ip"), location.str("country"), location.str("country_code"),
        location.str("state"), location.str("city"), isp.str("isp"), isp.str("org"), isp.str("asn"),
        isHosting = risk.flag("is_datacenter"), isProxy = risk.flag("is_proxy"),
        isVpn = risk.flag("is_vpn"), isTor = risk.flag("is_tor"),
    )
}

suspend fun LandingIpManager.fetchFromIpInfoIo(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val url = if (rawIp.isBlank()) "https://ipinfo.io/json" else "https://ipinfo.io/${rawIp.urlPart()}/json"
    val json = getJson(url, ua, myGen) ?: return null
    // org holds the ASN and owner in one string, like "AS15169 Google LLC".
    val org = json.str("org")
    // No country name is passed, so landingInfo names it from the code in "country"; the owner
    // goes to isp and org, and asnOf cuts the whole org text down to "AS15169".
    return landingInfo(
        "ipinfo.io", startTime, traceCc, json.str("ip"), "", json.str("country"),
        json.str("region"), json.str("city"), asnOwner(org), asnOwner(org), org,
    )
}

suspend fun LandingIpManager.fetchFromIpWhoIs(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val json = getJson("https://ipwho.is/${rawIp.urlPart()}", ua, myGen) ?: return null
    // Only an explicit false rejects the answer; with no success key it goes on, and a missing ip
    // still ends in null.
    if (json.flag("success") == false) return null
    val connection = json.optJSONObject("connection") ?: JSONObject()
    return landingInfo(
        "ipwho.is", startTime, traceCc, json.str("ip"), json.str("country"), json.str("country_code"),
        json.str("region"), json.str("city"), connection.str("isp"), connection.str("org"), connection.str("asn"),
    )
}

suspend fun LandingIpManager.fetchFromIpApiIs(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val json = getJson("https://api.ipapi.is/?q=${rawIp.urlPart()}", ua, myGen) ?: return null
    val asn = json.optJSONObject("asn") ?: JSONObject()
    val location = json.optJSONObject("location") ?: JSONObject()
    // Risk flags sit at the top level here, not in a nested object.
    return landingInfo(
        "ipapi.is", startTime, traceCc, json.str("ip"), location.str("country"), location.str("country_code"),
        location.str("state"), location.str("city"), asn.str("org"),
        json.optJSONObject("company")?.str("name").orEmpty(), asn.str("asn"),
        isHosting = json.flag("is_datacenter"), isProxy = json.flag("is_proxy"),
        isVpn = json.flag("is_vpn"), isTor = json.flag("is_tor"),
    )
}

/** ip2location.io. */
suspend fun LandingIpManager.fetchFromIpTwo(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val json = getJson("https://api.ip2location.io/?ip=${rawIp.urlPart()}&format=json", ua, myGen) ?: return null
    // The "as" name stands for both isp and org.
    return landingInfo(
        "ip2location.io", startTime, traceCc, json.str("ip"), json.str("country_name"), json.str("country_code"),
        json.str("region_name"), json.str("city_name"), json.str("as"), json.str("as"), json.str("asn"),
        isProxy = json.flag("is_proxy"),
    )
}

/** Cloudflare's speed test metadata: the exit it is reached from, with its ASN. */
suspend fun LandingIpManager.fetchFromCloudflare(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    // rawIp is not used: this always reports the exit it is reached from.
    val json = getJson("https://speed.cloudflare.com/meta", ua, myGen) ?: return null
    val owner = json.str("asOrganization")
    // country holds a code here, passed as the code with a blank name for landingInfo to fill.
    return landingInfo(
        "speed.cloudflare.com", startTime, traceCc, json.str("clientIp"), "", json.str("country"),
        json.str("region"), json.str("city"), owner, owner, json.str("asn"),
    )
}

/** The trace page of Cloudflare's DNS-over-HTTPS host: the exit's ip and loc only. */
suspend fun LandingIpManager.fetchFromCloudflareDoh(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    // The trace page is plain key=value lines, not JSON, so it goes through executeStrictGet
    // directly.
    val body = executeStrictGet("https://cloudflare-dns.com/cdn-cgi/trace", ua, myGen) ?: return null
    val fields = body.lines().mapNotNull { line ->
        line.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1].trim() }
    }.toMap()
    // loc is passed as the country code; with every other field blank, landingInfo derives the
    // country name and flag from it.
    return landingInfo(
        "cloudflare-dns.com", startTime, traceCc, fields["ip"].orEmpty(), "", fields["loc"].orEmpty(),
        "", "", "", "", "",
    )
}

/** ifconfig.co, which checks any address or, without one, the caller's own. */
suspend fun LandingIpManager.fetchFromConnectivityCheck(
    rawIp: String, traceCc: String, ua: String, startTime: Long, myGen: Long? = null,
): LandingIpInfo? {
    val url = if (rawIp.isBlank()) "https://ifconfig.co/json" else "https://ifconfig.co/json?ip=${rawIp.urlPart()}"
    val json = getJson(url, ua, myGen) ?: return null
    val owner = json.str("asn_org")
    // country_iso is passed as the code, and asn_org fills isp and org.
    return landingInfo(
        "ifconfig.co", startTime, traceCc, json.str("ip"), json.str("country"), json.str("country_iso"),
        json.str("region_name"), json.str("city"), owner, owner, json.str("asn"),
    )
}

/** IPPure's report on the caller's own exit, with its fraud score. */
suspend fun LandingIpManager.fetchFromIpPure(ua: String, startTime: Long, myGen: Long?): LandingIpInfo? {
    val json = getJson("https://my.ippure.com/v1/info", ua, myGen) ?: return null
    val owner = json.str("asOrganization")
    // traceCc is empty, so the code comes only from the answer; fraudScore is set only when the
    // key is present and not JSON null.
    return landingInfo(
        "ippure.com", startTime, "", json.str("ip"), json.str("country"), json.str("countryCode"),
        json.str("region"), json.str("city"), owner, owner, json.str("asn"),
        fraudScore = if (json.has("fraudScore") && !json.isNull("fraudScore")) json.optInt("fraudScore") else null,
    )
}

/** The same IPPure report as a risk signal. */
suspend fun LandingIpManager.fetchIpPureSignal(ua: String, myGen: Long?, timeoutMs: Long): IpPureRiskSignal? {
    val body = executeStrictGet("https://my.ippure.com/v1/info", ua, myGen, timeoutMs) ?: return null
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
    // A blank ip returns null from the whole function, so no signal is built or cached.
    val ip = json.str("ip").ifBlank { return null }
    val signal = IpPureRiskSignal(
        ip = ip,
        fraudScore = if (json.has("fraudScore") && !json.isNull("fraudScore")) json.optInt("fraudScore") else null,
        isResidential = json.flag("isResidential"),
        isBroadcast = json.flag("isBroadcast"),
        countryCode = IpRiskParser.normalizeCountryCode(json.str("countryCode")),
        country = json.str("country"),
        region = json.str("region"),
        city = json.str("city"),
        asn = asnOf(json.str("asn")),
        org = json.str("asOrganization"),
    )
    // The cache is cleared whole once it holds more than 64 entries, then this one is added: 64
    // entries plus a new one make 65, and the next call clears them.
    if (ipPureSignalCache.size > 64) ipPureSignalCache.clear()
    // Keyed by ip with the time of the fetch; a repeated ip overwrites its entry.
    ipPureSignalCache[ip] = System.currentTimeMillis() to signal
    return signal
}

/** proxycheck.io's verdict on one address, through the proxy or, with direct, outside it. */
suspend fun LandingIpManager.fetchProxyCheckSignal(
    ip: String,
    ua: String,
    timeoutMs: Long,
    direct: Boolean,
): ProxyCheckSignal? {
    val url = "https://proxycheck.io/v2/${ip.urlPart()}?vpn=1&asn=1&risk=1"
    // direct goes through executeDirectGet; otherwise executeStrictGet runs with no query
    // generation.
    val body = (if (direct) executeDirectGet(url, ua, timeoutMs) else executeStrictGet(url, ua, null, timeoutMs))
        ?: return null
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
    // The answer is keyed by the address string as sent, so a missing entry gives null.
    val entry = json.optJSONObject(ip) ?: return null
    // risk is null without its key; proxy "yes" in any case is true, other text false, and an
    // absent value null.
    return ProxyCheckSignal(
        ip = ip,
        risk = if (entry.has("risk")) entry.optInt("risk") else null,
        isProxy = entry.str("proxy").takeIf { it.isNotEmpty() }?.equals("yes", ignoreCase = true),
        type = entry.str("type"),
        provider = entry.str("provider"),
        org = entry.str("organisation"),
    )
}

/**
 * The bare exit IP with its country code, from whichever of ident.me, ip.sb and Cloudflare's trace
 * answers first while myGen is still the current query.
 */
suspend fun LandingIpManager.fetchRawEgressIp(ua: String, myGen: Long): LandingIpPair? {
    // Re-reads queryGeneration on every call, so it turns false once that no longer equals myGen.
    val stillActive = { queryGeneration.get() == myGen }
    // Each source task is paired with a Long (0, 150, 300) passed to raceFirstNonNull, and all
    // share stillActive and myGen.
    return raceFirstNonNull(
        listOf(
            0L to suspend { fetchIdentMeEgressIp(stillActive, ua, myGen) },
            150L to suspend { fetchIpSbEgressIp(stillActive, ua, myGen) },
            300L to suspend { fetchCloudflareEgressIp(stillActive, ua, myGen) },
        )
    )
}

/**
 * The details of a native direct lookup: a JSON object with ip, country, country_code, region,
 * city, isp, org and asn, or an error field.
 */
fun LandingIpManager.parseDirectIpDetailJson(json: String): LandingIpInfo? {
    val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
    // Any non-empty error field rejects the whole answer.
    if (obj.str("error").isNotEmpty()) return null
    // startTime is set back by latency_ms, so landingInfo's latency equals the reported one (120
    // gives about 120 ms); source defaults to "direct", the code may be snake or camel case, and
    // no traceCc fallback applies.
    return landingInfo(
        obj.str("source").ifBlank { "direct" }, System.currentTimeMillis() - obj.optLong("latency_ms", 0L), "",
        obj.str("ip"), obj.str("country"), obj.str("country_code").ifBlank { obj.str("countryCode") },
        obj.str("region"), obj.str("city"), obj.str("isp"), obj.str("org"), obj.str("asn"),
    )
}
