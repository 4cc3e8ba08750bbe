package libcore

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.utils.ToolboxModels
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolboxSpeedTestStandInTest {

    /** A Speedtest-style server: its directory, latency, download and upload paths. */
    private fun server(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newFixedThreadPool(8)
        val host = "127.0.0.1:${address.port}"
        fun send(ex: com.sun.net.httpserver.HttpExchange, body: ByteArray) {
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        createContext("/servers") { send(it, JSONArray().put(JSONObject().put("host", host).put("name", "Local").put("cc", "ZZ").put("sponsor", "Test")).toString().toByteArray()) }
        createContext("/speedtest/latency.txt") { send(it, "test=test".toByteArray()) }
        createContext("/speedtest/random4000x4000.jpg") { send(it, ByteArray(4 shl 20)) }
        createContext("/speedtest/upload.php") { send(it, "size=${it.requestBody.readAllBytes().size}".toByteArray()) }
        start()
    }

    @Test
    fun serversAreListedAndDownloadAndUploadAreMeasured() {
        val server = server()
        try {
            val listed = JSONObject(Libcore.listToolboxSpeedTestServers("http://127.0.0.1:${server.address.port}/servers"))
            val servers = ToolboxModels.parseSpeedTestServers(listed.getJSONArray("servers").toString())
            assertEquals(1, listed.getInt("usable"))
            assertEquals(listOf("Local", "ZZ", true), listOf(servers[0].name, servers[0].cc, servers[0].ready))
            assertTrue(servers[0].latency > 0)

            val updates = mutableListOf<String>()
            val params = JSONObject().put("provider", "speedtest").put("streams", 2).put("duration", 1).put("request-id", "r1")
                .put("server", JSONObject().put("host", servers[0].host).put("sponsor", "Test"))
            val final = ToolboxModels.parseSpeedTestState(Libcore.startToolboxSpeedTest(params.toString()) { updates.add(it) })!!
            assertEquals(Libcore.SpeedTestStageComplete, final.phase)
            assertEquals("", final.error)
            assertEquals("r1", final.requestId)
            assertTrue(final.download > 0 && final.upload > 0 && final.latency > 0)
            assertTrue(final.bytes > 0 && final.downloadSamples.isNotEmpty() && final.uploadSamples.isNotEmpty())
            val phases = updates.mapNotNull { ToolboxModels.parseSpeedTestState(it)?.phase }.distinct()
            assertEquals(listOf("latency", "download", "upload", "complete"), phases)
            assertTrue(!Libcore.cancelToolboxSpeedTest())
        } finally {
            server.stop(0)
        }
    }
}
