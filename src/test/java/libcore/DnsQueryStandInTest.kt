package libcore

import io.nekohasekai.sagernet.utils.ToolboxModels
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section

@RunWith(RobolectricTestRunner::class)
class DnsQueryStandInTest {

    @Test
    fun anAQueryIsAnsweredByTheServerTheParamsName() {
        val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        val responder = thread {
            val buffer = ByteArray(512)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val query = Message(packet.data.copyOf(packet.length))
            val reply = Message(query.header.id).apply {
                header.setFlag(Flags.QR.toInt())
                addRecord(query.question, Section.QUESTION)
                addRecord(ARecord(query.question.name, DClass.IN, 300, InetAddress.getByName("192.0.2.7")), Section.ANSWER)
            }
            val bytes = reply.toWire()
            socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
        }
        try {
            val params = JSONObject().put("domain", "example.test").put("type", "A").put("mode", "custom")
                .put("server", "udp://127.0.0.1:${socket.localPort}")
            val result = ToolboxModels.parseDnsQueryResult(Libcore.queryDns(params.toString()))!!
            assertEquals("", result.error)
            assertEquals("NOERROR", result.rcode)
            assertEquals("custom", result.mode)
            assertEquals(1, result.answers.size)
            val answer = result.answers[0]
            assertEquals(listOf("example.test.", "A", 300L, "192.0.2.7"), listOf(answer.name, answer.type, answer.ttl, answer.data))
        } finally {
            responder.join(5000)
            socket.close()
        }
    }
}
