package io.nekohasekai.sagernet.utils

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import kotlinx.coroutines.runBlocking
import libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class LandingIpLookupTest {

    /**
     * While connected, an address is looked up through the app's mixed inbound; ip-api.com (mapped
     * to 127.0.0.1 by the test hosts file) answers in its own format, and the answer is kept for
     * the next lookup. The other services of the race are https names the hosts file does not
     * know, so they fail.
     */
    @Test
    fun addressDetailsComeFromTheLookupServiceThroughTheProxyAndAreCached() {
        val asked = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())
        val ipApi = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
            createContext("/json/") { exchange ->
                asked += exchange.requestURI.toString() to exchange.requestHeaders.getFirst("User-Agent")
                val body = JSONObject()
                    .put("status", "success").put("country", "Japan").put("countryCode", "JP")
                    .put("regionName", "Tokyo").put("city", "Chiyoda").put("isp", "Example Net")
                    .put("org", "Example Org").put("as", "AS64500 Example Net").put("query", "203.0.113.7")
                    .put("proxy", false).put("hosting", true)
                    .toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        val box = Libcore.newSingBoxInstance(
            JSONObject().put("inbounds", JSONArray().put(
                JSONObject().put("type", "mixed").put("listen", "127.0.0.1").put("listen_port", DataStore.mixedPort)
            )).toString(), null
        ).apply { start() }
        DataStore.serviceState = BaseService.State.Connected
        try {
            val info = runBlocking { LandingIpManager.queryIpBasicDetail("203.0.113.7") }.getOrThrow()
            assertEquals("203.0.113.7", info.ip)
            assertEquals("JP", info.countryCode)
            assertEquals("Japan", info.country)
            assertEquals("AS64500", info.asn)
            assertEquals("Example Net", info.isp)
            assertEquals("Chiyoda, Tokyo, Japan", info.locationText)
            assertEquals("ip-api.com", info.source)
            assertEquals(true, info.isHosting)
            assertEquals(1, asked.size)
            assertTrue(asked[0].first.startsWith("/json/203.0.113.7?"))
            assertEquals(USER_AGENT, asked[0].second)

            // Within five minutes the same address is served from the cache.
            val again = runBlocking { LandingIpManager.queryIpBasicDetail("203.0.113.7") }.getOrThrow()
            assertEquals(info, again)
            assertEquals(1, asked.size)

            // Private and malformed input never reach a service.
            assertTrue(runBlocking { LandingIpManager.queryIpBasicDetail("192.168.1.1") }.isFailure)
            assertTrue(runBlocking { LandingIpManager.queryIpBasicDetail("not an ip") }.isFailure)
            assertEquals(1, asked.size)
        } finally {
            DataStore.serviceState = BaseService.State.Idle
            LandingIpManager.clearCache(true)
            box.close()
            ipApi.stop(0)
        }
    }

    /** The rules the notification applies to the exit it is given: a public address, one country spelling. */
    @Test
    fun exitAddressesAndCountriesAreNormalised() {
        assertEquals("GB", IpRiskParser.normalizeCountryCode(" uk "))
        assertEquals("", IpRiskParser.normalizeCountryCode("XX"))
        assertEquals("", IpRiskParser.normalizeCountryCode("USA"))
        assertEquals("Japan", IpRiskParser.canonicalCountryName("jp"))
        assertEquals("Japan", IpRiskParser.canonicalCountryName("🇯🇵 Japan"))

        assertTrue(IpRiskParser.looksLikePublicIp("8.8.8.8"))
        assertTrue(IpRiskParser.looksLikePublicIp("[2001:4860:4860::8888]"))
        listOf("10.1.2.3", "172.16.0.1", "192.168.1.1", "127.0.0.1", "100.64.0.1", "198.18.0.5",
            "169.254.1.1", "0.0.0.0", "fd00::1", "fe80::1", "::1", "example.com", "").forEach {
            assertFalse(it, IpRiskParser.looksLikePublicIp(it))
        }
    }
}
