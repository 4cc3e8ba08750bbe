/*
 * Checks, against real engines and an HTTP server on loopback, that the config built for a
 * selected profile carries traffic and counts it, that values stored under the settings pages'
 * keys show up in the config built on the next connect, and that a hosts-resolved name and a
 * two-hop chain reach the web server. The first test drives ProxyInstance directly: init builds
 * the config, launch starts the engine, and the config's tag maps tie traffic counters back to the
 * profile id. The other tests go through LocalSocksProfile and ServiceHost: they start the
 * service, run the requested start command, and idle the main looper until the state is Connected
 * before checking the config or sending requests.
 */
package io.nekohasekai.sagernet.bg

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.bg.proto.TrafficUpdater
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import kotlinx.coroutines.runBlocking
import libcore.Libcore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServiceConfigTest {

    /**
     * Binding port 0 lets the system pick an unused port, which is read and released when the
     * socket closes; nothing keeps another socket from taking it before it is used.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun selectedSocksProfileCarriesTrafficThroughTheMixedInboundAndCountsIt() {
        // The handler answers every path with a 200 and a declared length of 5, the byte length of
        // "hello".
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("hello".toByteArray()) } }
            start()
        }
        // The upstream SOCKS server: a second engine whose mixed inbound connects directly.
        val upstreamPort = freePort()
        // This engine's config lists only a mixed inbound; the test relies on it connecting onward
        // directly.
        val upstream = Libcore.newSingBoxInstance(
            JSONObject().put("inbounds", org.json.JSONArray().put(
                JSONObject().put("type", "mixed").put("listen", "127.0.0.1").put("listen_port", upstreamPort)
            )).toString(), null
        ).apply { start() }
        // addProxy returns the new row id, which is used below both to load the entity and to
        // match the traffic map.
        val id = SagerDatabase.proxyDao.addProxy(ProxyEntity().putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = upstreamPort; name = "up"; initializeDefaultValues()
        }))
        // Set before ProxyInstance is built so its mixed inbound listens on this port, where the
        // request below is sent.
        DataStore.mixedPort = freePort()
        val proxy = ProxyInstance(SagerDatabase.proxyDao.getById(id)!!)
        // init is suspending and must finish before launch, which starts the engine from what init
        // built.
        runBlocking { proxy.init() }
        proxy.launch()
        val result = proxy.config
        val box = proxy.box
        try {
            val url = URL("http://127.0.0.1:${web.address.port}/")
            // Sent as an HTTP proxy request to the app's mixed inbound, which forwards it through
            // the SOCKS profile to the upstream engine and on to the web server.
            val conn = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
            assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })

            // getValue throws if the config gave this profile id no outbound tag.
            val item = TrafficUpdater.TrafficLooperData(tag = result.profileTagMap.getValue(id))
            // updateAll reads the engine's counters for each listed tag into that item's tx and
            // rx.
            runBlocking { TrafficUpdater(box, listOf(item)).updateAll() }
            assertTrue(item.tx > 0 && item.rx > 0)
            // Exactly one profile, the selected one, must be listed under the tag.
            assertEquals(listOf(id), result.trafficMap.getValue(item.tag).map { it.id })

            // A second engine on the same port cannot start.
            try {
                // Built from the same config, so it tries to bind the mixed port the running proxy
                // still holds.
                Libcore.newSingBoxInstance(result.config, null).start()
                fail("started on a port in use")
            } catch (e: Exception) {
                // Only checks that the failure carries some message, not its wording.
                assertTrue(e.message.orEmpty().isNotEmpty())
            }
            // Closed, the instance frees its port for the next one.
            closeProxy(proxy)
            // This start succeeds only if closeProxy released the mixed port.
            Libcore.newSingBoxInstance(result.config, null).apply { start() }.close()
        } finally {
            // Also reached when an assertion fails, so the engines and the web server are stopped
            // either way.
            closeProxy(proxy)
            upstream.close()
            web.stop(0)
        }
    }

    @Test
    fun settingsPagesReachTheConfigOnTheNextConnect() {
        // use closes the web server, upstream engine and service host when the block ends, even on
        // failure.
        LocalSocksProfile().use { local ->
            DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(TrojanBean().apply {
                serverAddress = "127.0.0.1"; serverPort = 443; initializeDefaultValues()
            }))
            // The DNS rules below expect this rule's domain to go to the direct DNS server.
            SagerDatabase.rulesDao.createRule(RuleEntity(userOrder = 1, enabled = true, domains = "full:cn.example", outbound = -1))
            // Stored under the pages' keys, as their preferences write them (DNS routing is on by default).
            DataStore.configurationStore.apply {
                putString("remoteDns", "https://9.9.9.9/dns-query")
                putString("directDns", "2001:db8::53")
                putString("dnsHosts", "web.hosts.test 127.0.0.1")
                putBoolean("enableFakeDns", true)
                putString("domain_strategy_for_remote", "prefer_ipv6")
                putString("domain_strategy_for_direct", "ipv4_only")
                putString("domain_strategy_for_server", "prefer_ipv4")
                putBoolean("enableTLSFragment", true)
                putString("fragmentInterval", "5-15")
                putString("trafficSniffing", "2")
                putBoolean("resolveDestination", true)
                // With this value the test expects ipv6_only both as the DNS strategy and as the
                // inbound's domain_strategy.
                putString("ipv6Mode", "3")
                // Expected below as a block outbound on the first route rule.
                putBoolean("blockQuic", true)
                // Expected below as the route's hybrid default_network_strategy.
                putBoolean("dualNetworkAcceleration", true)
            }
            // startService only asks for the start; startRequested runs the start command, and the
            // looper is idled until the state reads Connected.
            SagerNet.startService()
            local.host.startRequested()
            ServiceHost.idleUntil("connected") { local.host.service.data.state == BaseService.State.Connected }
            // Read only after Connected, so it is the config built from the settings stored above.
            val config = JSONObject(local.host.service.data.proxy!!.config.config)

            val dns = config.getJSONObject("dns")
            val remote = dns.getJSONArray("servers").getJSONObject(0)
            // The three fields are joined so that a single failed assertion shows all of them.
            assertEquals("https 9.9.9.9 /dns-query", "${remote.getString("type")} ${remote.getString("server")} ${remote.getString("path")}")
            assertEquals("udp 2001:db8::53", dns.getJSONArray("servers").getJSONObject(1).run { "${getString("type")} ${getString("server")}" })
            assertEquals("ipv6_only", dns.getString("strategy"))
            // The direct rule's domain goes to the direct DNS, other names get fake addresses, the rest goes
            // to the remote DNS, each in its strategy.
            fun JSONObject.dnsRoute() = "${optJSONArray("domain")?.get(0)} ${getString("server")} ${getString("strategy")}"
            // Rules are checked by index (1 direct, 2 fakeip, 3 remote), so any change in rule
            // order fails these assertions.
            assertEquals("cn.example direct ipv4_only", dns.getJSONArray("rules").getJSONObject(1).dnsRoute())
            assertEquals("fakeip", dns.getJSONArray("rules").getJSONObject(2).getString("server"))
            assertEquals("null remote prefer_ipv6", dns.getJSONArray("rules").getJSONObject(3).dnsRoute())
            assertEquals("prefer_ipv4", config.getJSONObject("route").getJSONObject("default_domain_resolver").getString("strategy"))
            val inbound = config.getJSONArray("inbounds").getJSONObject(0)
            // The resolveDestination setting appears here as sniff_override_destination.
            assertTrue(inbound.getBoolean("sniff_override_destination"))
            assertEquals("ipv6_only", inbound.getString("domain_strategy"))
            assertEquals("block", config.getJSONObject("route").getJSONArray("rules").getJSONObject(0).getString("outbound"))
            assertEquals("hybrid", config.getJSONObject("route").getString("default_network_strategy"))
            assertEquals("5ms", config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("tls").getString("fragment_fallback_delay"))
            // The engine resolves a name through the hosts: the request reaches the web server here.
            val url = URL("http://web.hosts.test:${local.web.address.port}/")
            val conn = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
            assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })
        }
    }

    @Test
    fun resolveDestinationSendsAHostsNameThroughASocksProfile() {
        LocalSocksProfile().use { local ->
            DataStore.dnsHosts = "myhost.test 127.0.0.1"
            DataStore.resolveDestination = true
            SagerNet.startService()
            local.host.startRequested()
            ServiceHost.idleUntil("connected") { local.host.service.data.state == BaseService.State.Connected }
            // The upstream server knows no such name: the engine hands it the address from the hosts.
            val url = URL("http://myhost.test:${local.web.address.port}/")
            val conn = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
            assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })
        }
    }

    @Test
    fun chainProfileCarriesAConnectionThroughBothHopsInOrder() {
        // With two hops, LocalSocksProfile selects a chain of its two SOCKS profiles, in order.
        LocalSocksProfile(hops = 2).use { local ->
            SagerNet.startService()
            local.host.startRequested()
            ServiceHost.idleUntil("connected") { local.host.service.data.state == BaseService.State.Connected }
            // The socket closes right after connecting; only the destination each hop records
            // matters.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
                .use { it.connect(InetSocketAddress("127.0.0.1", local.web.address.port)) }
            // The first hop carried it to the second, the second on to the web server.
            fun destinations(hop: Int) = JSONObject(local.upstreams[hop].connectionsJSON).run {
                (getJSONArray("connections").toList() + getJSONArray("closedConnections").toList()).map { it.getInt("port") }
            }
            // Polled because the engines record connections asynchronously; each hop must list
            // exactly one destination, hop 0 the second hop's port and hop 1 the web server's.
            ServiceHost.idleUntil("the connection at both hops") {
                destinations(0) == listOf(local.upstreamPorts[1]) && destinations(1) == listOf(local.web.address.port)
            }
        }
    }

    /**
     * getJSONObject throws if any element is not an object.
     */
    private fun org.json.JSONArray.toList() = (0 until length()).map { getJSONObject(it) }
}
