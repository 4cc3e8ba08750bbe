/*
 * The route section of the engine config: route.final on the profile, then QUIC to block when the
 * core page blocks it and the enabled rules in their order, each as one sing-box rule. Domain lines
 * read "domain:" (suffix), "full:", "keyword:", "regexp:" or "geosite:" (a rule set), a bare name
 * being a suffix; IP lines are CIDRs or "geoip:" (geoip:private is ip_is_private). Rule-set
 * entries resolve through RuleSetCatalog and are read from srs/<tag>.srs once downloaded, else
 * fetched by the engine from their URL. Ports take "a:b" ranges. The outbound is direct (-1),
 * block (-2), the profile (0) or the profile whose id it names (outboundFor adds it).
 */
package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.route.RuleSets
import moe.landaro.nb4a.utils.listByLineOrComma
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

fun buildRoute(mainTag: String, outboundFor: (Long) -> String?): JSONObject {
    val ruleSets = LinkedHashMap<String, JSONObject>()
    val rules = JSONArray()
    if (DataStore.blockQuic) rules.put(JSONObject().put("protocol", "quic").put("outbound", TAG_BLOCK))
    for (rule in SagerDatabase.rulesDao.enabledRules()) {
        val json = buildRouteRule(rule, ruleSets) ?: continue
        json.put("outbound", when (rule.outbound) {
            -1L -> TAG_DIRECT
            -2L -> TAG_BLOCK
            0L -> mainTag
            else -> outboundFor(rule.outbound) ?: mainTag
        })
        rules.put(json)
    }
    val route = JSONObject().put("final", mainTag)
    if (rules.length() > 0) route.put("rules", rules)
    if (ruleSets.isNotEmpty()) route.put("rule_set", JSONArray(ruleSets.values))
    return route
}

/** One rule's matchers, or null when it has none. */
fun buildRouteRule(rule: RuleEntity, ruleSets: MutableMap<String, JSONObject>): JSONObject? {
    val json = JSONObject()
    fun add(key: String, value: Any) {
        val array = json.optJSONArray(key) ?: JSONArray().also { json.put(key, it) }
        array.put(value)
    }
    fun addRuleSet(entry: String) {
        val (url, _, tag) = RuleSetCatalog.resolveEntry(entry)
        if (tag !in ruleSets) {
            val local = File(url).takeIf { it.isAbsolute && it.isFile }
                ?: RuleSets.localFile(SagerNet.application, entry)
            ruleSets[tag] = if (local != null) {
                JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", local.absolutePath)
            } else {
                JSONObject().put("type", "remote").put("tag", tag).put("format", "binary").put("url", url)
            }
        }
        add("rule_set", tag)
    }
    fun addPorts(text: String, key: String) {
        for (port in listByLineOrComma(text)) {
            if (port.contains(':')) add("${key}_range", port) else port.toIntOrNull()?.let { add(key, it) }
        }
    }

    for (line in listByLineOrComma(rule.domains)) when {
        line.startsWith("geosite:") || line.startsWith("geosite-") -> addRuleSet(line)
        line.startsWith("full:") -> add("domain", line.removePrefix("full:"))
        line.startsWith("domain:") -> add("domain_suffix", line.removePrefix("domain:"))
        line.startsWith("keyword:") -> add("domain_keyword", line.removePrefix("keyword:"))
        line.startsWith("regexp:") -> add("domain_regex", line.removePrefix("regexp:"))
        else -> add("domain_suffix", line)
    }
    for (line in listByLineOrComma(rule.ip)) when {
        line == "geoip:private" || line == "geoip-private" -> json.put("ip_is_private", true)
        line.startsWith("geoip:") || line.startsWith("geoip-") -> addRuleSet(line)
        else -> add("ip_cidr", line)
    }
    addPorts(rule.port, "port")
    addPorts(rule.sourcePort, "source_port")
    if (rule.network.isNotBlank()) json.put("network", rule.network.trim())
    listByLineOrComma(rule.source).forEach { add("source_ip_cidr", it) }
    listByLineOrComma(rule.protocol).forEach { add("protocol", it) }
    listByLineOrComma(rule.ruleset).forEach { addRuleSet(it) }
    rule.packages.forEach { add("package_name", it) }
    return json.takeIf { it.length() > 0 }
}
