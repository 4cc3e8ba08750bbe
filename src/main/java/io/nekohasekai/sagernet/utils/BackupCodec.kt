/*
 * Converts app settings and routing rules to and from a JSON backup form. Rules travel as JSON
 * objects: ruleToJson writes them and ruleFromJson reads them back, and decodeRules also accepts
 * string entries through a decoder the caller supplies. On export, stored settings are merged with
 * live DataStore values from captureCurrentCoreDefaults, and SENSITIVE_SETTING_KEYS can be
 * stripped out. On restore, those same keys are dropped from the import and the device's current
 * values are kept.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.preference.KeyValuePair
import org.json.JSONArray
import org.json.JSONObject

object BackupCodec {
    /**
     * Keys that filterExportableSettings and settingsForRestore both check, so their values never
     * leave the device in an export and are never replaced by an import.
     */
    val SENSITIVE_SETTING_KEYS =
        setOf("clashApiSecret", "webdavUsername", "webdavPassword", "mixedPassword")

    /**
     * When a backup has both keys, "profiles" wins; when it has neither, null is returned.
     */
    fun resolveProfilesKey(json: JSONObject): String? {
        return when {
            json.has("profiles") -> "profiles"
            json.has("proxies") -> "proxies"
            else -> null
        }
    }

    /**
     * Produces one rule per element, in array order. If any element is neither an object nor a
     * string, such as a number or a nested array, the whole decode stops with an
     * IllegalArgumentException that names the index.
     */
    fun decodeRules(rulesArray: JSONArray, decodeUrlRule: (String) -> RuleEntity): List<RuleEntity> {
        return List(rulesArray.length()) { index ->
            when (val item = rulesArray.get(index)) {
                is JSONObject -> ruleFromJson(item)
                is String -> decodeUrlRule(item)
                else -> throw IllegalArgumentException("Unsupported rule backup entry at index $index")
            }
        }
    }

    /**
     * Reads current DataStore values into a map keyed by setting name. Values passed through
     * toString, such as mtu or mixedPort, are stored as strings, so exportSettingsWithDefaults
     * writes them as string settings rather than numbers.
     */
    fun captureCurrentCoreDefaults(): Map<String, Any?> {
        return buildMap {
            put("smartMode", DataStore.smartMode)
            put("globalMode", DataStore.globalMode)
            put("smartRouteCountry", DataStore.smartRouteCountry)
            put("blockQuic", DataStore.blockQuic)
            put("trafficSniffing", DataStore.trafficSniffing.toString())
            put("resolveDestination", DataStore.resolveDestination)
            put("bypassLan", DataStore.bypassLan)
            put("bypassLanInCore", DataStore.bypassLanInCore)
            put("strictRoute", DataStore.strictRoute)
            put("dualNetworkAcceleration", DataStore.dualNetworkAcceleration)
            put("concurrentDial", DataStore.concurrentDial)
            put("enableDnsRouting", DataStore.enableDnsRouting)
            put("enableFakeDns", DataStore.enableFakeDns)
            put("ipv6Mode", DataStore.ipv6Mode.toString())
            put("serviceMode", DataStore.serviceMode)
            put("tunImplementation", DataStore.tunImplementation.toString())
            put("mtu", DataStore.mtu.toString())
            put("rulesProvider", DataStore.rulesProvider.toString())
            put("remoteDns", DataStore.remoteDns)
            put("directDns", DataStore.directDns)
            put("connectionTestURL", DataStore.connectionTestURL)
            put("smartAutoStop", DataStore.smartAutoStop)
            put("smartAutoStopNetworks", DataStore.smartAutoStopNetworks)
            put("networkChangeResetConnections", DataStore.networkChangeResetConnections)
            put("wakeResetConnections", DataStore.wakeResetConnections)
            put("globalAllowInsecure", DataStore.globalAllowInsecure)
            put("proxyApps", DataStore.proxyApps)
            // The key is bypassMode, but the value is read from DataStore.bypass.
            put("bypassMode", DataStore.bypass)
            put("individual", DataStore.individual)
            put("enableTLSFragment", DataStore.enableTLSFragment)
            put("fragmentLength", DataStore.fragmentLength)
            put("fragmentInterval", DataStore.fragmentInterval)
            put("enableClashAPI", DataStore.enableClashAPI)
            put("enableConnectionsMonitor", DataStore.enableConnectionsMonitor)
            put("subscriptionSendHwidHeaders", DataStore.subscriptionSendHwidHeaders)
            put("subscriptionUpdateConnectionMode", DataStore.subscriptionUpdateConnectionMode.toString())
            put("mixedPort", DataStore.mixedPort.toString())
            put("allowAccess", DataStore.allowAccess)
            put("speedInterval", DataStore.speedInterval.toString())
            put("showDirectSpeed", DataStore.showDirectSpeed)
            put("showLandingIp", DataStore.showLandingIp)
        }
    }

    /**
     * Stored pairs take priority, and a default is added only when its key is missing from
     * current. For example, a stored mtu of "1400" is kept, while an absent speedInterval is
     * filled in from the snapshot. Current entries come first in their own order, followed by the
     * added defaults.
     */
    fun exportSettingsWithDefaults(
        current: List<KeyValuePair>,
        coreDefaults: Map<String, Any?> = captureCurrentCoreDefaults(),
    ): List<KeyValuePair> {
        val result = LinkedHashMap<String, KeyValuePair>(current.size + coreDefaults.size)
        // If current holds the same key twice, the later pair wins but stays at the position of
        // the first.
        current.forEach { result[it.key] = it }

        coreDefaults.forEach { (key, value) ->
            if (result.containsKey(key)) return@forEach
            val setting = KeyValuePair(key)
            // An Int is widened to Long, and a Set keeps only its String members. A null or any
            // other type is skipped, so no entry is written for that key.
            when (value) {
                is Boolean -> setting.put(value)
                is Int -> setting.put(value.toLong())
                is Long -> setting.put(value)
                is Float -> setting.put(value)
                is String -> setting.put(value)
                is Set<*> -> setting.put(value.filterIsInstance<String>().toSet())
                else -> return@forEach
            }
            result[key] = setting
        }

        return result.values.toList()
    }

    fun filterExportableSettings(settings: List<KeyValuePair>): List<KeyValuePair> {
        // Matches on the key only and keeps the order of the rest.
        return settings.filterNot { it.key in SENSITIVE_SETTING_KEYS }
    }

    // Sensitive values are never taken from the import; the current ones are kept instead.
    internal fun settingsForRestore(
        current: List<KeyValuePair>,
        imported: List<KeyValuePair>,
    ): List<KeyValuePair> {
        // Dropping imported sensitive entries first means the appended current ones are the only
        // copies. If current has no value for a sensitive key, the restored list has none either.
        val sanitizedImported = filterExportableSettings(imported)
        val preservedSensitive = current.filter { it.key in SENSITIVE_SETTING_KEYS }
        return sanitizedImported + preservedSensitive
    }

    /**
     * Missing fields fall back to 0, an empty string or false. So a rule without "enabled" comes
     * back disabled, and one without "id" gets id 0.
     */
    fun ruleFromJson(json: JSONObject): RuleEntity {
        return RuleEntity(
            id = json.optLong("id", 0L),
            name = json.optString("name", ""),
            config = json.optString("config", ""),
            userOrder = json.optLong("userOrder", 0L),
            enabled = json.optBoolean("enabled", false),
            domains = json.optString("domains", ""),
            ip = json.optString("ip", ""),
            port = json.optString("port", ""),
            sourcePort = json.optString("sourcePort", ""),
            network = json.optString("network", ""),
            source = json.optString("source", ""),
            protocol = json.optString("protocol", ""),
            ruleset = json.optString("ruleset", ""),
            outbound = json.optLong("outbound", 0L),
            packages = mutableSetOf<String>().apply {
                json.optJSONArray("packages")?.let { packagesArray ->
                    for (i in 0 until packagesArray.length()) {
                        // Each entry is trimmed and blank ones are dropped. Because the set
                        // removes duplicates, "a" and " a " become a single package.
                        packagesArray.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                    }
                }
            },
        )
    }

    fun ruleToJson(rule: RuleEntity): JSONObject {
        // Writes the same keys that ruleFromJson reads, so reading the result back restores these
        // fields. Packages are written in the set's iteration order.
        return JSONObject().apply {
            put("id", rule.id)
            put("name", rule.name)
            put("config", rule.config)
            put("userOrder", rule.userOrder)
            put("enabled", rule.enabled)
            put("domains", rule.domains)
            put("ip", rule.ip)
            put("port", rule.port)
            put("sourcePort", rule.sourcePort)
            put("network", rule.network)
            put("source", rule.source)
            put("protocol", rule.protocol)
            put("ruleset", rule.ruleset)
            put("outbound", rule.outbound)
            put(
                "packages",
                JSONArray().apply {
                    rule.packages.forEach { put(it) }
                },
            )
        }
    }
}
