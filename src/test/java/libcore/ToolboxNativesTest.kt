package libcore

import io.nekohasekai.sagernet.utils.ToolboxModels
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolboxNativesTest {

    private val loopback = InetAddress.getByName("127.0.0.1")

    /** A port nothing listens on. */
    private fun closedPort(): Int = ServerSocket(0, 1, loopback).use { it.localPort }

    private fun pingParams(port: Int, count: Int, protocol: String = "tcp") = JSONObject().apply {
        put("target", "127.0.0.1")
        put("protocol", protocol)
        put("port", port)
        put("count", count)
        put("interval", 50)
        put("size", 56)
    }.toString()

    @Test
    fun localPingReportsEachReplyOverTcpAndUdpAndClosedPorts() {
        ServerSocket(0, 50, loopback).use { listener ->
            val updates = Collections.synchronizedList(mutableListOf<String>())
            val state = ToolboxModels.parseLocalPingState(Libcore.startLocalPing(pingParams(listener.localPort, 3)) { updates += it })!!
            assertEquals("done", state.phase)
            assertEquals("127.0.0.1", state.address)
            assertEquals(3, state.sent)
            assertEquals(listOf(1, 2, 3), state.replies.map { it.seq })
            assertTrue(state.replies.all { it.status == "ok" })
            assertEquals(listOf(1, 2, 3), updates.mapNotNull { ToolboxModels.parseLocalPingState(it)?.reply?.seq })
        }

        val closed = ToolboxModels.parseLocalPingState(Libcore.startLocalPing(pingParams(closedPort(), 2)) {})!!
        assertEquals(listOf("closed", "closed"), closed.replies.map { it.status })

        DatagramSocket(0, loopback).use { echo ->
            val echoing = thread {
                val packet = DatagramPacket(ByteArray(1500), 1500)
                repeat(2) { echo.receive(packet); echo.send(packet) }
            }
            val udp = ToolboxModels.parseLocalPingState(Libcore.startLocalPing(pingParams(echo.localPort, 2, "udp")) {})!!
            echoing.join(1000)
            assertEquals(listOf("ok" to 56, "ok" to 56), udp.replies.map { it.status to it.bytes })
        }

        val invalid = ToolboxModels.parseLocalPingState(Libcore.startLocalPing(pingParams(0, 2)) {})!!
        assertEquals("invalid", invalid.error)
    }

    @Test
    fun cancelEndsAContinuousPing() {
        ServerSocket(0, 50, loopback).use { listener ->
            val raw = Libcore.startLocalPing(pingParams(listener.localPort, 0)) { update ->
                if (ToolboxModels.parseLocalPingState(update)?.reply?.seq == 2) Libcore.cancelLocalPing()
            }
            val state = ToolboxModels.parseLocalPingState(raw)!!
            assertEquals("done", state.phase)
            assertEquals(2, state.replies.size)
        }
        assertEquals(false, Libcore.cancelLocalPing())
    }

    @Test
    fun tracerouteTimesTheTargetEachRound() {
        ServerSocket(0, 50, loopback).use { listener ->
            val params = JSONObject().apply {
                put("target", "127.0.0.1:${listener.localPort}")
                put("max-hops", 30)
                put("count", 3)
                put("continuous", false)
                put("interval", 50)
            }.toString()
            val rounds = Collections.synchronizedList(mutableListOf<Int>())
            val state = ToolboxModels.parseTracerouteState(Libcore.startTraceroute(params) { json ->
                ToolboxModels.parseTracerouteState(json)?.takeIf { it.phase == "running" }?.let { rounds += it.round }
            })!!
            assertEquals("done", state.phase)
            assertEquals(listOf(1, 2, 3), rounds)
            assertEquals(3, state.round)
            assertEquals(1, state.reached)
            val hop = state.hops.single()
            assertEquals(listOf("127.0.0.1"), hop.addrs)
            assertEquals(3, hop.sent)
            assertEquals(3, hop.received)
            assertTrue(hop.best > 0 && hop.best <= hop.avg && hop.avg <= hop.worst)
        }
        val invalid = ToolboxModels.parseTracerouteState(Libcore.startTraceroute("""{"target":"127.0.0.1:99999"}""") {})!!
        assertEquals("invalid", invalid.error)
    }

    @Test
    fun iperfClientMeasuresBothDirectionsAgainstTheServer() {
        val serverStates = Collections.synchronizedList(mutableListOf<String>())
        val info = ToolboxModels.parseIperfServerInfo(Libcore.startIperfServer("""{"port":0}""") { serverStates += it })!!
        try {
            assertTrue(info.running)
            assertEquals("", info.error)
            val config = JSONObject().apply {
                put("host", "127.0.0.1")
                put("port", info.port)
                put("protocol", "tcp")
                put("direction", "bidirectional")
                put("parallel", 2)
                put("duration", 1)
                put("bandwidth", 0)
            }.toString()
            val state = ToolboxModels.parseIperfState(Libcore.startIperfClient(config) {})!!
            assertEquals("", state.error)
            assertEquals("done", state.phase)
            assertEquals("127.0.0.1:${info.port}", state.peer)
            assertTrue(state.uploadBytes > 0 && state.downloadBytes > 0)
            assertEquals(state.uploadBytes + state.downloadBytes, state.bytes)
            assertTrue(state.avgSpeed > 0 && state.uploadSpeed > 0 && state.downloadSpeed > 0)
            assertEquals(1, state.intervals.size)

            val deadline = System.currentTimeMillis() + 3000
            while (serverStates.none { it.contains("\"done\"") } && System.currentTimeMillis() < deadline) Thread.sleep(20)
            val served = serverStates.mapNotNull { ToolboxModels.parseIperfState(it) }.last()
            assertEquals("server", served.role)
            assertEquals("done", served.phase)
            assertEquals("bidirectional", served.direction)
            assertEquals(2, served.parallel)
            assertTrue(served.uploadBytes > 0 && served.downloadBytes > 0)

            ServerSocket(0, 1, loopback).use { taken ->
                val busy = ToolboxModels.parseIperfServerInfo(Libcore.startIperfServer("""{"port":${taken.localPort}}""") {})!!
                assertEquals("port-in-use", busy.error)
            }
        } finally {
            Libcore.stopIperfServer()
        }
        assertEquals(false, ToolboxModels.parseIperfServerInfo(Libcore.getIperfServerStateJSON())!!.running)
    }

    @Test
    fun iperfClientErrors() {
        val refused = """{"host":"127.0.0.1","port":${closedPort()},"protocol":"tcp","direction":"upload","parallel":1,"duration":1}"""
        assertEquals("refused", ToolboxModels.parseIperfState(Libcore.startIperfClient(refused) {})!!.error)

        val info = ToolboxModels.parseIperfServerInfo(Libcore.startIperfServer("""{"port":0}""") {})!!
        try {
            val long = """{"host":"127.0.0.1","port":${info.port},"protocol":"tcp","direction":"download","parallel":1,"duration":10}"""
            val started = System.currentTimeMillis()
            val raw = Libcore.startIperfClient(long) { json ->
                if (ToolboxModels.parseIperfState(json)?.phase == "running") Libcore.cancelIperfClient()
            }
            assertEquals("cancelled", ToolboxModels.parseIperfState(raw)!!.error)
            assertTrue(System.currentTimeMillis() - started < 5000)
        } finally {
            Libcore.stopIperfServer()
        }
    }

    @Test
    fun natTestReadsTheMappedAddressAndBehaviourFromAStunServer() {
        val responder = DatagramSocket(0, loopback)
        // The "other address" of RFC 5780: it answers requests that ask for a changed source.
        val other = DatagramSocket(0, loopback)
        val seen = Collections.synchronizedList(mutableListOf<InetSocketAddress>())
        val serving = thread {
            val buffer = ByteArray(1500)
            while (!responder.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { responder.receive(packet) }.onFailure { return@thread }
                val request = ByteBuffer.wrap(packet.data, 0, packet.length)
                if (request.short.toInt() != 0x0001) continue
                val changeRequested = request.short > 0 && request.getShort(20).toInt() == 0x0003 && request.getInt(24) != 0
                val cookie = request.int
                val transaction = ByteArray(12).also { request.get(it) }
                val from = packet.socketAddress as InetSocketAddress
                if (!changeRequested) seen += from
                val mask = ByteBuffer.allocate(4).putInt(cookie).array()
                val software = "responder".toByteArray()
                val reply = ByteBuffer.allocate(20 + 12 + 12 + 16)
                    .putShort(0x0101).putShort((12 + 12 + 16).toShort()).putInt(cookie).put(transaction)
                    .putShort(0x0020).putShort(8).put(0).put(1)
                    .putShort((from.port xor (cookie ushr 16)).toShort())
                    .put(ByteArray(4) { (from.address.address[it].toInt() xor mask[it].toInt()).toByte() })
                    .putShort(0x802C.toShort()).putShort(8).put(0).put(1).putShort(other.localPort.toShort()).put(loopback.address)
                    .putShort(0x8022.toShort()).putShort(software.size.toShort()).put(software).put(ByteArray(3))
                (if (changeRequested) other else responder).send(DatagramPacket(reply.array(), reply.capacity(), from))
            }
        }
        try {
            val updates = Collections.synchronizedList(mutableListOf<String>())
            val state = ToolboxModels.parseNatTestState(Libcore.startNatTest("127.0.0.1:${responder.localPort}") { updates += it })!!
            assertEquals("", state.error)
            assertEquals("done", state.phase)
            assertEquals(5, seen.size)
            assertEquals(seen.first().address.hostAddress, state.externalIp)
            assertEquals(seen.first().port, state.externalPort)
            assertEquals(state.externalPort, state.localPort)
            assertTrue(state.isPublic)
            assertEquals(1, state.portPreserved)
            assertEquals("127.0.0.1:${other.localPort}", state.otherAddress)
            assertEquals("independent", state.mapping)
            assertEquals("independent", state.filtering)
            assertEquals("responder", state.software)
            assertEquals(0.0, state.packetLoss, 0.0)
            assertTrue(state.latency > 0)
            assertEquals(listOf("binding", "mapping", "filtering"), updates.mapNotNull { ToolboxModels.parseNatTestState(it)?.phase }.distinct())
        } finally {
            responder.close()
            other.close()
            serving.join(1000)
        }
    }
}
