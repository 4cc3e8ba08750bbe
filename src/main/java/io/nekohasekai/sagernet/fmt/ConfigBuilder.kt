/*
 * Turns the selected profile into the engine's JSON config: the local mixed inbound (on
 * DataStore.mixedPort, 127.0.0.1 or 0.0.0.0 with LAN access, users when it needs auth), the
 * profile's outbound (a chain as detoured outbounds, last hop first; a balancer as a urltest group
 * of its members, through its front proxy and out by its landing proxy), direct and block, route.final
 * on the profile with the enabled routing rules (RouteRules.kt), and the Clash API when it is
 * enabled. The settings pages' options go where the engine reads them: sniffing and destination
 * resolution (in the IPv6 mode's strategy) on the inbounds, the TLS fragment on each outbound's TLS,
 * dual network acceleration as the route's network strategy, and the dns section: remote DNS
 * through the profile, direct DNS (which also resolves the servers' names), the hosts and FakeDNS,
 * with DNS routing the route rules' domains sent to the DNS of their outbound, and the DNS page's
 * domain strategies on the queries to the remote and direct DNS and on the servers' resolver.
 * The result also names what the traffic loop counts: outbound tag to profiles, and the maps the
 * strategy helpers read.
 */
package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.internal.BalancerMemberResolver
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ktx.isIpAddress
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

class ConfigBuildResult(
    val config: String,
    val mainEntId: Long,
    val trafficMap: Map<String, List<ProxyEntity>>,
    val profileTagMap: Map<Long, String>,
    val outboundTagProfileMap: Map<String, Long>,
    val balancerTagMap: Map<Long, String> = emptyMap(),
    val balancerMemberMap: Map<Long, List<Long>> = emptyMap(),
    val selectorGroupId: Long = -1L,
    val activeStrategyTag: String = "",
    val activeStrategyKind: String = "",
    val activeStrategyId: Long = 0L,
)

const val TAG_MIXED = "mixed-in"
const val TAG_DIRECT = "direct"
const val TAG_BLOCK = "block"
const val TAG_TUN = "tun-in"

fun buildConfig(proxy: ProxyEntity): ConfigBuildResult {
    val outbounds = JSONArray()
    val trafficMap = HashMap<String, List<ProxyEntity>>()
    val profileTagMap = HashMap<Long, String>()
    val balancerTagMap = HashMap<Long, String>()
    val balancerMemberMap = HashMap<Long, List<Long>>()

    // A chain's hops are written last first, each detouring through the hop before it.
    fun addOutbound(entity: ProxyEntity, detour: String?): String {
        val tag = "proxy-${entity.id}"
        val out = buildOutbound(entity.requireBean(), tag)
        if (detour != null) out.put("detour", detour)
        outbounds.put(out)
        trafficMap[tag] = listOf(entity)
        profileTagMap[entity.id] = tag
        return tag
    }

    val mainTag = when (val bean = proxy.requireBean()) {
        is ChainBean -> {
            val hops = SagerDatabase.proxyDao.getEntities(bean.proxies).associateBy { it.id }
            var detour: String? = null
            for (id in bean.proxies) {
                val hop = hops[id] ?: throw IllegalArgumentException("chain member $id not found")
                detour = addOutbound(hop, detour)
            }
            val tag = detour ?: throw IllegalArgumentException("empty chain")
            // The chain's own traffic is what leaves through its last hop.
            trafficMap[tag] = trafficMap[tag].orEmpty() + proxy
            profileTagMap[proxy.id] = tag
            tag
        }
        is BalancerBean -> {
            val members = BalancerMemberResolver.resolve(bean, selfId = proxy.id).members
            if (members.isEmpty()) throw EmptyUnselectedBalancerException(proxy.displayName())
            val front = SagerDatabase.proxyDao.getById(bean.frontProxy)?.let { addOutbound(it, null) }
            val tag = "balancer-${proxy.id}"
            outbounds.put(JSONObject().put("type", "urltest").put("tag", tag).put("url", DataStore.connectionTestURL)
                .put("outbounds", JSONArray(members.map { addOutbound(it, front) })))
            trafficMap[tag] = listOf(proxy)
            profileTagMap[proxy.id] = tag
            balancerTagMap[proxy.id] = tag
            balancerMemberMap[proxy.id] = members.map { it.id }
            SagerDatabase.proxyDao.getById(bean.landingProxy)?.let { addOutbound(it, tag) } ?: tag
        }
        else -> addOutbound(proxy, null)
    }
    outbounds.put(JSONObject().put("type", "direct").put("tag", TAG_DIRECT)
        .put("domain_resolver", dnsRoute("direct", DataStore.domainStrategyForDirect)))
    outbounds.put(JSONObject().put("type", "block").put("tag", TAG_BLOCK))

    val strategy = listOf("ipv4_only", "prefer_ipv4", "prefer_ipv6", "ipv6_only")[DataStore.ipv6Mode]
    fun JSONObject.sniffing() = apply {
        if (DataStore.trafficSniffing > 0) put("sniff", true).put("sniff_override_destination", DataStore.trafficSniffing == 2)
        if (DataStore.resolveDestination) put("domain_strategy", strategy)
    }

    val inbound = JSONObject()
        .put("type", "mixed")
        .put("tag", TAG_MIXED)
        .put("listen", if (DataStore.allowAccess) "0.0.0.0" else "127.0.0.1")
        .put("listen_port", DataStore.mixedPort)
        .sniffing()
    if (DataStore.mixedInboundNeedsAuth) {
        inbound.put(
            "users", JSONArray().put(
                JSONObject().put("username", DataStore.mixedUsername).put("password", DataStore.mixedPassword)
            )
        )
    }

    val inbounds = JSONArray().put(inbound)
    // In VPN mode the tunnel carries every app, or with per-app proxy only (or all but) the chosen ones.
    if (DataStore.serviceMode == "vpn") {
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", TAG_TUN)
            .put("mtu", DataStore.mtu)
            .put("auto_route", true)
            .put("strict_route", DataStore.strictRoute)
            .sniffing()
        val apps = DataStore.individual.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (DataStore.proxyApps && apps.isNotEmpty()) {
            tun.put(if (DataStore.bypass) "exclude_package" else "include_package", JSONArray(apps))
        }
        inbounds.put(tun)
    }

    // A hosts line is a name and its addresses; queries for those names go to the hosts server.
    val hosts = JSONObject()
    for (line in DataStore.dnsHosts.lines()) {
        val words = line.trim().split(Regex("\\s+"))
        words.drop(1).forEach { hosts.accumulate(words[0], it) }
    }
    val dnsServers = JSONArray()
        .put(dnsServer("remote", DataStore.remoteDns, "direct").put("detour", mainTag))
        .put(dnsServer("direct", DataStore.directDns, "local"))
        .put(JSONObject().put("type", "local").put("tag", "local"))
    val dnsRules = JSONArray()
    if (hosts.length() > 0) {
        dnsServers.put(JSONObject().put("type", "hosts").put("tag", "hosts").put("predefined", hosts))
        dnsRules.put(JSONObject().put("domain", hosts.names()).put("server", "hosts"))
    }
    if (DataStore.enableFakeDns) {
        dnsServers.put(JSONObject().put("type", "fakeip").put("tag", "fakeip")
            .put("inet4_range", "198.18.0.0/15").put("inet6_range", "fc00::/18"))
    }

    val route = buildRoute(mainTag) { id -> profileTagMap[id] ?: SagerDatabase.proxyDao.getById(id)?.let { addOutbound(it, null) } }
        .put("default_domain_resolver", dnsRoute("direct", DataStore.domainStrategyForServer))
    if (DataStore.dualNetworkAcceleration) route.put("auto_detect_interface", true).put("default_network_strategy", "hybrid")

    // DNS routing: a rule's domains go to the DNS of its outbound, the direct DNS or the remote
    // DNS through the proxy; what is left goes to the remote DNS.
    val remoteStrategy = DataStore.domainStrategyForRemote
    val routeRules = route.optJSONArray("rules") ?: JSONArray()
    val proxyDns = HashSet<String>()
    if (DataStore.enableDnsRouting) for (i in 0 until routeRules.length()) {
        val rule = routeRules.getJSONObject(i)
        val outbound = rule.getString("outbound")
        val domains = rule.keys().asSequence().filter { it.startsWith("domain") }.toList()
        val sets = rule.optJSONArray("rule_set")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            .filter { it.startsWith("geosite") }
        if (outbound == TAG_BLOCK || domains.isEmpty() && sets.isEmpty()) continue
        val dnsRule = when (outbound) {
            TAG_DIRECT -> dnsRoute("direct", DataStore.domainStrategyForDirect)
            mainTag -> dnsRoute("remote", remoteStrategy)
            else -> dnsRoute("remote-$outbound", remoteStrategy).also {
                if (proxyDns.add(outbound)) dnsServers.put(dnsServer("remote-$outbound", DataStore.remoteDns, "direct").put("detour", outbound))
            }
        }
        domains.forEach { dnsRule.put(it, rule.get(it)) }
        if (sets.isNotEmpty()) dnsRule.put("rule_set", JSONArray(sets))
        dnsRules.put(dnsRule)
    }
    if (DataStore.enableFakeDns) {
        dnsRules.put(JSONObject().put("query_type", JSONArray().put("A").put("AAAA")).put("server", "fakeip"))
    }
    if (remoteStrategy != "auto") dnsRules.put(dnsRoute("remote", remoteStrategy))

    val config = JSONObject()
        .put("log", JSONObject().put("level", if (DataStore.logLevel > 0) "debug" else "warn"))
        .put("dns", JSONObject().put("servers", dnsServers).put("rules", dnsRules).put("final", "remote").put("strategy", strategy))
        .put("inbounds", inbounds)
        .put("outbounds", outbounds)
        .put("route", route)
    if (DataStore.enableClashAPI) {
        config.put(
            "experimental", JSONObject().put(
                "clash_api", JSONObject()
                    .put("external_controller", "127.0.0.1:9090")
                    .put("secret", DataStore.clashApiSecret)
            )
        )
    }

    return ConfigBuildResult(
        config = config.toString(2),
        mainEntId = proxy.id,
        trafficMap = trafficMap,
        profileTagMap = profileTagMap,
        outboundTagProfileMap = profileTagMap.entries.associate { it.value to it.key },
        balancerTagMap = balancerTagMap,
        balancerMemberMap = balancerMemberMap,
        activeStrategyTag = balancerTagMap[proxy.id].orEmpty(),
        activeStrategyKind = if (proxy.id in balancerTagMap) "balancer" else "",
        activeStrategyId = if (proxy.id in balancerTagMap) proxy.id else 0L,
    )
}

private fun buildOutbound(bean: AbstractBean, tag: String): JSONObject {
    val out = JSONObject().put("tag", tag)
        .put("server", bean.serverAddress)
        .put("server_port", bean.serverPort)
    when (bean) {
        is SOCKSBean -> {
            out.put("type", "socks").put("version", when (bean.protocol) {
                SOCKSBean.PROTOCOL_SOCKS4 -> "4"
                SOCKSBean.PROTOCOL_SOCKS4A -> "4a"
                else -> "5"
            })
            if (!bean.username.isNullOrEmpty()) out.put("username", bean.username).put("password", bean.password ?: "")
        }
        is HttpBean -> {
            out.put("type", "http")
            if (!bean.username.isNullOrEmpty()) out.put("username", bean.username).put("password", bean.password ?: "")
        }
        is ShadowsocksBean -> out.put("type", "shadowsocks").put("method", bean.method).put("password", bean.password)
        is TrojanBean -> out.put("type", "trojan").put("password", bean.password)
            .put("tls", JSONObject().put("enabled", true))
        is VMessBean -> out.put("type", "vmess").put("uuid", bean.uuid).put("alter_id", bean.alterId ?: 0)
            .put("security", bean.encryption ?: "auto")
        else -> throw IllegalArgumentException("unsupported profile type ${bean.javaClass.simpleName}")
    }
    // The engine's fallback wait between fragments: the interval's lower bound.
    if (DataStore.enableTLSFragment) out.optJSONObject("tls")?.put("fragment", true)
        ?.put("fragment_fallback_delay", DataStore.fragmentInterval.substringBefore('-').trim() + "ms")
    return out
}

/** A query's DNS server and the DNS page's strategy for it ("auto" leaves dns.strategy). */
private fun dnsRoute(server: String, strategy: String): JSONObject =
    JSONObject().put("server", server).apply { if (strategy != "auto") put("strategy", strategy) }

/** A dns server from an address as the DNS page takes it: "local", a bare address (UDP) or a URL. */
private fun dnsServer(tag: String, address: String, resolver: String): JSONObject {
    if (address == "local") return JSONObject().put("type", "local").put("tag", tag)
    val bare = if (address.count { it == ':' } > 1 && !address.startsWith("[")) "[$address]" else address
    val url = URI(if ("://" in address) address else "udp://$bare")
    val host = url.host.removeSurrounding("[", "]")
    val server = JSONObject().put("type", url.scheme).put("tag", tag).put("server", host)
    if (url.port > 0) server.put("server_port", url.port)
    if (url.path.length > 1) server.put("path", url.path)
    if (!host.isIpAddress()) server.put("domain_resolver", resolver)
    return server
}
