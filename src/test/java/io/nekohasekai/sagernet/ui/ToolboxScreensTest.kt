package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.tap
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section

/** Each toolbox screen, launched, filled in and started as a user would, against local servers. */
@RunWith(RobolectricTestRunner::class)
class ToolboxScreensTest {

    /**
     * Every local server in these tests binds to this address only.
     */
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** Runs the main looper until the condition holds; the natives answer from background threads. */

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /**
     * view fails at once on a missing id through its non-null assertion; text returns the view's
     * current text as a String.
     */
    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    private fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)

    /**
     * performClick returns true only when a click listener ran, so check fails the test on a view
     * that does not handle clicks.
     */
    private fun Activity.click(id: Int) = check(view<View>(id).performClick())

    /** Answers the number dialog the toolbox screens open for a custom value. */
    private fun enterNumber(value: Int) {
        // Idles first so the dialog opened by the preceding click is showing before it is looked
        // up.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Takes the first EditText found depth-first among the dialog's views.
        val input = findEditText(dialog.window!!.decorView)!!
        input.setText(value.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles again so the positive button's handler runs before the caller goes on.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /** Types into the server sheet's own field and confirms it. */
    private fun enterServerInSheet(server: String) {
        ShadowLooper.idleMainLooper()
        val sheet = ShadowDialog.getLatestDialog()
        val content = sheet.window!!.decorView
        // Collects every EditText and Button in depth-first order; the sheet's own field and
        // confirm button are taken to be the last of each, so earlier fields stay untouched.
        val fields = mutableListOf<EditText>()
        val buttons = mutableListOf<Button>()
        fun walk(view: View) {
            if (view is EditText) fields += view
            if (view is Button) buttons += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(content)
        fields.last().setText(server)
        // No idle after the click; callers wait for the result themselves.
        buttons.last().performClick()
    }

    @Test
    fun tracerouteToALocalPortShowsTheTargetAsAHop() {
        // A bound listener gives the trace a reachable TCP port on loopback, passed after the
        // colon in the target.
        ServerSocket(0, 50, loopback).use { listener ->
            val activity = Robolectric.buildActivity(TracerouteActivity::class.java).setup().get()
            activity.type(R.id.traceTarget, "127.0.0.1:${listener.localPort}")
            activity.click(R.id.traceStartBtn)
            val hops = activity.view<ViewGroup>(R.id.traceHopsContainer)
            waitUntil { activity.text(R.id.traceHeroTitle) == activity.getString(R.string.toolbox_completed) }
            assertEquals(1, hops.childCount)
            assertTrue(texts(hops).toString(), texts(hops).any { "127.0.0.1" in it })
            assertEquals("1", activity.text(R.id.traceMetricHops))
        }
    }

    @Test
    fun localPingShowsRepliesFromAListeningPortAndFailuresFromAClosedOne() {
        // Bound and released at once, so nothing is expected to listen on this port when it is
        // pinged.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        ServerSocket(0, 50, loopback).use { listener ->
            val activity = Robolectric.buildActivity(LocalPingActivity::class.java).setup().get()
            activity.type(R.id.pingTarget, "127.0.0.1")
            // TCP mode with the five-probe count preset and the 200 interval preset; the five
            // reply rows below rely on the count.
            activity.click(R.id.tabTcp)
            activity.click(R.id.countPreset5)
            activity.click(R.id.intervalPreset200)

            fun pingPort(port: Int): List<String> {
                activity.click(R.id.pingPortBadge)
                ShadowLooper.idleMainLooper()
                val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                // Opens the port picker and picks the item at position 4, after which the number
                // dialog is expected to take the port.
                picker.listView.performItemClick(picker.listView, 4, 4L)
                enterNumber(port)
                activity.click(R.id.pingStartBtn)
                val replies = activity.view<ViewGroup>(R.id.pingRepliesList)
                // Done when all five reply rows exist and the start button shows its start label
                // again.
                waitUntil { replies.childCount == 5 && activity.text(R.id.pingStartBtn) == activity.getString(R.string.toolbox_ping_start_cta) }
                return texts(replies)
            }

            val ok = pingPort(listener.localPort)
            // All five replies must read ok for the listening port, and all five must read closed
            // for the released one.
            assertEquals(ok.toString(), 5, ok.count { it == activity.getString(R.string.toolbox_reply_ok) })
            val closed = pingPort(closedPort)
            assertEquals(closed.toString(), 5, closed.count { it == activity.getString(R.string.toolbox_reply_closed) })
        }
    }

    @Test
    fun localPingOverIcmpRepliesAndAnEmptyTargetIsRefused() {
        val activity = Robolectric.buildActivity(LocalPingActivity::class.java).setup().get()
        // A whitespace-only target is refused with the invalid-target toast and adds no reply
        // rows.
        activity.type(R.id.pingTarget, "  ")
        activity.click(R.id.pingStartBtn)
        assertEquals(activity.getString(R.string.toolbox_error_invalid_target), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.view<ViewGroup>(R.id.pingRepliesList).childCount)
        // ICMP is the protocol the page opens with.
        activity.type(R.id.pingTarget, "127.0.0.1")
        activity.click(R.id.countPreset5)
        activity.click(R.id.intervalPreset200)
        activity.click(R.id.pingStartBtn)
        val replies = activity.view<ViewGroup>(R.id.pingRepliesList)
        // Done when all five reply rows exist and the start button is back to its start label.
        waitUntil { replies.childCount == 5 && activity.text(R.id.pingStartBtn) == activity.getString(R.string.toolbox_ping_start_cta) }
        assertEquals(5, texts(replies).count { it == activity.getString(R.string.toolbox_reply_ok) })
    }

    @Test
    fun iperfClientAgainstTheAppsOwnServerShowsARate() {
        // A free port for the app's iperf server, found by binding and releasing it.
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        val server = Robolectric.buildActivity(IperfActivity::class.java).setup().get()
        // This activity acts as the server: role tab, port from the number dialog, then start.
        server.click(R.id.tabRoleServer)
        server.click(R.id.iperfServerPortBadge)
        enterNumber(port)
        server.click(R.id.iperfActionBtn)
        // Waits for both the screen's flag and the native state JSON to say the server is running.
        waitUntil { server.serverRunning && Libcore.getIperfServerStateJSON().contains("\"running\":true") }
        try {
            // A second activity acts as the client and targets the same port on loopback.
            val client = Robolectric.buildActivity(IperfActivity::class.java).setup().get()
            client.type(R.id.iperfHostInput, "127.0.0.1")
            client.click(R.id.iperfPortBadge)
            enterNumber(port)
            client.click(R.id.iperfP1)
            client.click(R.id.iperfDurCustom)
            // The custom duration typed into the number dialog is 3.
            enterNumber(3)
            client.click(R.id.iperfActionBtn)
            waitUntil { client.clientRunning }
            // The run's states show while it runs (three seconds, so an interval is reported before
            // the end), on the client and on the server it reaches.
            waitUntil { client.text(R.id.iperfLiveMbps) != "0.0 Mbps" }
            assertTrue(client.clientRunning)
            waitUntil { !client.clientRunning }
            val average = client.text(R.id.metricIperfAvg)
            // Takes the first number in the average text, e.g. 812.4 from 812.4 Mbps; with no
            // number it falls back to 0.0 and the check fails.
            val rate = Regex("[0-9.]+").find(average)?.value?.toDouble() ?: 0.0
            assertTrue(average, rate > 0)
            // The server screen shows its live panel once a client has reached it.
            waitUntil { server.view<View>(R.id.iperfLivePanel).visibility == View.VISIBLE }
        } finally {
            // Stops the native server even when an assertion above fails.
            Libcore.stopIperfServer()
        }
    }

    @Test
    fun iperfScanFillsTheHostAndPort() {
        val activity = Robolectric.buildActivity(IperfActivity::class.java).setup().get()
        activity.click(R.id.iperfScanBtn)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("scanned_text", "iperf3://192.0.2.7:5301"))
        assertEquals("192.0.2.7", activity.text(R.id.iperfHostInput))
        assertEquals(":5301", activity.text(R.id.iperfPortBadge))
    }

    @Test
    fun natTestShowsTheAddressTheStunServerMapped() {
        // A minimal STUN responder on loopback, running on its own thread until the socket is
        // closed.
        val responder = DatagramSocket(0, loopback)
        val serving = thread {
            val buffer = ByteArray(1500)
            while (!responder.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // receive throws once the socket is closed in finally, which ends the thread.
                runCatching { responder.receive(packet) }.onFailure { return@thread }
                val request = ByteBuffer.wrap(packet.data, 0, packet.length)
                // Only binding requests, type 0x0001, are answered; other packets are skipped.
                if (request.short.toInt() != 0x0001) continue
                // Skips the length field; the cookie (four bytes) and the twelve-byte transaction
                // id that follow are echoed in the reply.
                request.short
                val cookie = request.int
                val transaction = ByteArray(12).also { request.get(it) }
                val from = packet.socketAddress as InetSocketAddress
                // The cookie's four bytes, used to XOR the address byte by byte.
                val mask = ByteBuffer.allocate(4).putInt(cookie).array()
                val reply = ByteBuffer.allocate(20 + 12)
                    .putShort(0x0101).putShort(12).putInt(cookie).put(transaction)
                    .putShort(0x0020).putShort(8).put(0).put(1)
                    .putShort((from.port xor (cookie ushr 16)).toShort())
                    .put(ByteArray(4) { (from.address.address[it].toInt() xor mask[it].toInt()).toByte() })
                // Replies to the sender's address with all 32 bytes of the buffer.
                responder.send(DatagramPacket(reply.array(), reply.capacity(), from))
            }
        }
        try {
            val activity = Robolectric.buildActivity(StunActivity::class.java).setup().get()
            // Tapping the server text opens the sheet; afterwards the typed server must show as
            // the selected one.
            activity.view<View>(R.id.natSelectedServerText).tap()
            enterServerInSheet("127.0.0.1:${responder.localPort}")
            assertEquals("127.0.0.1:${responder.localPort}", activity.text(R.id.natSelectedServerText))
            activity.click(R.id.stunTest)
            val details = activity.view<ViewGroup>(R.id.natDetailsGrid)
            // Done when the test button shows its start label again and the details grid has rows.
            waitUntil { activity.text(R.id.stunTest) == activity.getString(R.string.toolbox_nat_start) && details.childCount > 0 }
            val mapped = texts(details)
            assertTrue(mapped.toString(), mapped.any { Regex("127\\.0\\.0\\.1:[0-9]+").matches(it) })
            // Every probe was answered, so the UDP loss ring reads 0%.
            assertEquals("0%", activity.binding.ringUdpLoss.valueText)
        } finally {
            responder.close()
            // Closing the socket ends the responder thread; join waits at most one second for it.
            serving.join(1000)
        }
    }

    @Test
    fun dnsQueryShowsTheARecordOfACustomServer() {
        // A one-shot DNS responder: it answers the first query, and then its thread ends.
        val socket = DatagramSocket(0, loopback)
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
            val activity = Robolectric.buildActivity(DnsQueryActivity::class.java).setup().get()
            activity.click(R.id.tabModeCustom)
            activity.click(R.id.dnsServerRow)
            enterServerInSheet("udp://127.0.0.1:${socket.localPort}")
            activity.type(R.id.dnsDomainInput, "example.test")
            activity.click(R.id.dnsSubmitBtn)
            // The submit button is disabled while the query runs, so its being enabled again means
            // the answer has been handled.
            waitUntil { activity.view<View>(R.id.dnsSubmitBtn).isEnabled }
            val answers = texts(activity.view(R.id.dnsAnswersContainer))
            // Answer rows start with the record type, two spaces and the address.
            assertTrue(answers.toString(), answers.any { it.startsWith("A  192.0.2.7") })
            assertEquals("example.test (A)", activity.text(R.id.dnsResultTitle))
        } finally {
            // Joins for up to five seconds before closing; if no query ever arrived, closing makes
            // receive throw and the thread ends.
            responder.join(5000)
            socket.close()
        }
    }

    @Test
    fun ageEncryptsTextAndDecryptsItBack() {
        val activity = Robolectric.buildActivity(AgeToolActivity::class.java).setup().get()
        activity.click(R.id.ageGenKeyPairBtn)
        // Generating a key pair fills the public key text, which starts with age1.
        waitUntil { activity.text(R.id.keyPublicText).startsWith("age1") }
        activity.click(R.id.ageApplyEncryptBtn)
        activity.type(R.id.ageTextInput, "hello from the toolbox")
        activity.click(R.id.ageExecuteBtn)
        // Each run ends when the execute button is enabled again; the armored output then feeds
        // the decrypt run.
        waitUntil { activity.view<View>(R.id.ageExecuteBtn).isEnabled }
        val armored = activity.text(R.id.ageOutputText)
        assertTrue(armored, armored.startsWith("-----BEGIN AGE ENCRYPTED FILE-----"))

        activity.click(R.id.ageApplyDecryptBtn)
        activity.type(R.id.ageTextInput, armored)
        activity.click(R.id.ageExecuteBtn)
        waitUntil { activity.view<View>(R.id.ageExecuteBtn).isEnabled }
        // The round trip must return the exact input and mark the result as completed.
        assertEquals("hello from the toolbox", activity.text(R.id.ageOutputText))
        assertEquals(activity.getString(R.string.toolbox_completed), activity.text(R.id.ageResultBadge))
    }

    @Test
    fun ageWithAPassphraseRefusesAWrongOne() {
        val activity = Robolectric.buildActivity(AgeToolActivity::class.java).setup().get()
        // Selects the tab and passphrase authentication, fills both fields, runs, and returns the
        // output text once the execute button is enabled again.
        fun run(tab: Int, passphrase: String, input: String): String {
            activity.click(tab)
            activity.click(R.id.tabAuthPass)
            activity.type(R.id.agePassInput, passphrase)
            activity.type(R.id.ageTextInput, input)
            activity.click(R.id.ageExecuteBtn)
            waitUntil { activity.view<View>(R.id.ageExecuteBtn).isEnabled }
            return activity.text(R.id.ageOutputText)
        }
        val armored = run(R.id.tabAgeEncrypt, "correct horse", "a secret note")
        assertTrue(armored, armored.startsWith("-----BEGIN AGE ENCRYPTED FILE-----"))
        val refused = run(R.id.tabAgeDecrypt, "wrong horse", armored)
        // A wrong passphrase shows the error title on the badge and leaves non-blank text in the
        // output.
        assertEquals(activity.getString(R.string.error_title), activity.text(R.id.ageResultBadge))
        assertTrue(refused.isNotBlank())
        // The same armored text still decrypts with the right passphrase after the failed attempt.
        assertEquals("a secret note", run(R.id.tabAgeDecrypt, "correct horse", armored))
    }

    /** A Speedtest-style server on 127.0.0.1: latency, download and upload paths. */
    private fun speedServer(): HttpServer {
        // A 64 KiB block; the download path writes it 64 times, 4 MiB per request.
        val block = ByteArray(64 * 1024)
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        http.createContext("/speedtest/latency.txt") { ex ->
            val body = "test=test".toByteArray()
            // The latency path answers with a short fixed body of known length.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.createContext("/speedtest/random4000x4000.jpg") { ex ->
            ex.sendResponseHeaders(200, 0)
            // A length of 0 makes the server send a chunked body of unknown length; runCatching
            // drops write errors when the client stops reading early.
            runCatching { ex.responseBody.use { out -> repeat(64) { out.write(block) } } }
        }
        http.createContext("/speedtest/upload.php") { ex ->
            ex.requestBody.use { it.readAllBytes() }
            // The upload is read to its end before the short reply is sent.
            val body = "size=0".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // A cached pool serves concurrent download and upload connections at once rather than one
        // after another.
        http.executor = java.util.concurrent.Executors.newCachedThreadPool()
        http.start()
        return http
    }

    /** Picks the 3 s duration in the settings dialog. */
    private fun pickShortestDuration(activity: ToolboxSpeedTestActivity) {
        activity.click(R.id.speedConfigBadge)
        ShadowLooper.idleMainLooper()
        val durations = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The first list item is picked and confirmed; idling afterwards lets the dialog close and
        // the badge update.
        durations.listView.performItemClick(durations.listView, 0, 0L)
        durations.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun speedTestAgainstALocalServerShowsBothRatesAndKeepsItInTheHistory() {
        val http = speedServer()
        try {
            val activity = Robolectric.buildActivity(ToolboxSpeedTestActivity::class.java).setup().get()
            activity.click(R.id.speedServerRow)
            enterServerInSheet("127.0.0.1:${http.address.port}")
            // Choosing a server probes it first; selectedServer is set only after that succeeds,
            // as the closed-port test below expects.
            waitUntil { activity.selectedServer != null }
            pickShortestDuration(activity)
            // After the pick, the config badge must read the config string formatted with 8 and 3.
            assertEquals(activity.getString(R.string.toolbox_speed_config, 8, 3), activity.text(R.id.speedConfigBadge))
            activity.click(R.id.speedStartBtn)
            // A 20 s limit leaves room for the whole run against the local server.
            waitUntil(20000) { activity.text(R.id.speedGaugeStatus) == activity.getString(R.string.toolbox_completed) }
            // Both metrics are bare numbers; each must parse and be above zero.
            assertTrue(activity.text(R.id.metricDownload), activity.text(R.id.metricDownload).toDouble() > 0)
            assertTrue(activity.text(R.id.metricUpload), activity.text(R.id.metricUpload).toDouble() > 0)

            // The history opens from the info card's entry with that label; it must hold exactly
            // one line for this run, starting with the server and a down arrow.
            activity.view<View>(R.id.speedInfoCard).tap(activity.getString(R.string.toolbox_speed_history))
            val history = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertTrue(history, history.startsWith("127.0.0.1:${http.address.port}  ↓ "))
            assertEquals(history, 1, history.lines().size)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun speedTestStoppedMidRunEndsTheRun() {
        val http = speedServer()
        try {
            val activity = Robolectric.buildActivity(ToolboxSpeedTestActivity::class.java).setup().get()
            activity.click(R.id.speedServerRow)
            enterServerInSheet("127.0.0.1:${http.address.port}")
            waitUntil { activity.selectedServer != null }
            activity.click(R.id.speedStartBtn)
            // Waits for the download stage; the second click on the same button then cancels the
            // run.
            waitUntil { activity.text(R.id.speedGaugeStatus) == Libcore.SpeedTestStageDownload }
            activity.click(R.id.speedStartBtn)
            // The cancelled status and the start label appear at once after the click, before the
            // native side has finished.
            assertEquals(activity.getString(R.string.toolbox_speed_cancelled), activity.text(R.id.speedGaugeStatus))
            assertEquals(activity.getString(R.string.toolbox_speed_start), activity.text(R.id.speedStartBtn))
            // the native run is over well before its 10 s download phase would be
            waitUntil(3000) { !Libcore.cancelToolboxSpeedTest() }
            assertEquals(activity.getString(R.string.toolbox_speed_cancelled), activity.text(R.id.speedGaugeStatus))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun speedTestServerOnAClosedPortShowsTheProbeError() {
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        val activity = Robolectric.buildActivity(ToolboxSpeedTestActivity::class.java).setup().get()
        activity.click(R.id.speedServerRow)
        enterServerInSheet("127.0.0.1:$closedPort")
        // The probe of the closed port fails: the toast names the server, nothing is selected and
        // the row keeps its automatic label.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        val error = ShadowToast.getTextOfLatestToast()
        assertTrue(error, error.contains("127.0.0.1:$closedPort"))
        assertEquals(null, activity.selectedServer)
        assertEquals(activity.getString(R.string.toolbox_speed_server_auto), activity.text(R.id.speedServerText))
    }

    /**
     * The directory is fetched from its fixed https host (mapped to 127.0.0.1 in the test hosts
     * file), served here with a certificate the run's trust store holds.
     */
    @Test
    fun speedTestSheetListsTheDirectoryAndASearchNarrowsIt() {
        val http = speedServer()
        // Every directory entry points at the local HTTP speed server.
        val host = "127.0.0.1:${http.address.port}"
        val dir = java.nio.file.Files.createTempDirectory("speedtest-tls").toFile()
        // Runs the JDK's keytool in the temporary directory and fails the test on a non-zero exit.
        fun keytool(vararg args: String) = check(
            ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/keytool") + args).directory(dir)
                .redirectErrorStream(true).start().waitFor() == 0
        )
        // An EC key pair whose certificate name matches the directory host, valid for 2 days; its
        // certificate is then exported and imported into a separate trust store.
        keytool(
            "-genkeypair", "-alias", "local", "-keyalg", "EC", "-dname", "CN=www.speedtest.net",
            "-ext", "san=dns:www.speedtest.net", "-validity", "2", "-keystore", "key.p12", "-storepass", "changeit",
        )
        keytool("-exportcert", "-alias", "local", "-keystore", "key.p12", "-storepass", "changeit", "-file", "local.crt")
        keytool("-importcert", "-noprompt", "-alias", "local", "-file", "local.crt", "-keystore", "trust.p12", "-storepass", "changeit")
        // Points the JVM's default trust store at that store so clients in this process accept the
        // certificate; finally clears it again.
        System.setProperty("javax.net.ssl.trustStore", java.io.File(dir, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val keys = java.security.KeyStore.getInstance("PKCS12").apply {
            java.io.File(dir, "key.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        // A server-side TLS context from the key store; null trust managers and random take the
        // defaults.
        val tls = javax.net.ssl.SSLContext.getInstance("TLS").apply {
            val kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keys, "changeit".toCharArray())
            init(kmf.keyManagers, null, null)
        }
        // The HTTPS directory binds port 443 on loopback.
        val directory = HttpsServer.create(InetSocketAddress(loopback, 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/js/servers") { ex ->
                val search = ex.requestURI.query.orEmpty().substringAfter("search=", "").lowercase()
                val servers = JSONArray()
                // search is the lowercased search= value, or empty when it is absent, and every
                // name contains the empty string; e.g. search=beta keeps only Beta City, while no
                // search lists both.
                listOf("Alpha Town", "Beta City").filter { search in it.lowercase() }.forEach {
                    servers.put(JSONObject().put("host", host).put("name", it).put("cc", "ZZ").put("sponsor", "Local"))
                }
                val body = servers.toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { out -> out.write(body) }
            }
            start()
        }
        try {
            val activity = Robolectric.buildActivity(ToolboxSpeedTestActivity::class.java).setup().get()
            activity.click(R.id.speedServerRow)
            ShadowLooper.idleMainLooper()
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            // Shown, the sheet says its directory is still empty.
            assertTrue(texts(sheet).contains(activity.getString(R.string.toolbox_speed_directory_empty)))
            // The sheet's first EditText is its search field.
            val search = findEditText(sheet)!!
            fun rows() = texts(sheet).filter { it.startsWith("Local · ") }
            // A search action with the field still empty fetches the unfiltered directory.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitUntil { rows().size == 2 }
            // Rows keep the directory's order, each made of the sponsor, a middle dot, the name
            // and two spaces.
            assertTrue(rows().toString(), rows()[0].startsWith("Local · Alpha Town  ") && rows()[1].startsWith("Local · Beta City  "))
            search.setText("beta")
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitUntil { rows().size == 1 }
            assertTrue(rows().toString(), rows()[0].startsWith("Local · Beta City  "))
        } finally {
            directory.stop(0)
            http.stop(0)
            // Clears the trust store properties and deletes the key files so later tests run with
            // the default trust.
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            dir.deleteRecursively()
        }
    }

    @Test
    fun toolsPageEntriesOpenTheirTools() {
        // A bare activity hosts the tools page; commitNow attaches the fragment before the wait.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ToolsFragment()).commitNow()
        // The age entry's title appearing is taken as the page having drawn its entries.
        waitUntil { texts(host.window.decorView!!).contains(host.getString(R.string.toolbox_age)) }
        val expected = mapOf(
            R.string.toolbox_traceroute to TracerouteActivity::class.java,
            R.string.toolbox_local_ping to LocalPingActivity::class.java,
            R.string.toolbox_iperf to IperfActivity::class.java,
            R.string.toolbox_nat_test to StunActivity::class.java,
            R.string.toolbox_dns_query to DnsQueryActivity::class.java,
            R.string.toolbox_age to AgeToolActivity::class.java,
            R.string.toolbox_speed_test to ToolboxSpeedTestActivity::class.java,
            R.string.toolbox_route_trace to RouteTraceActivity::class.java,
            R.string.toolbox_ruleset_lookup to RuleSetLookupActivity::class.java,
        )
        // Depth-first search for the first TextView whose text equals the title exactly.
        fun find(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
            else -> null
        }
        expected.forEach { (title, activity) ->
            val entry = find(host.window.decorView!!, host.getString(title))!!
            // The found title view must itself handle the click, and the next started intent must
            // name the expected activity class.
            assertTrue(entry.performClick())
            assertEquals(activity.name, shadowOf(host).nextStartedActivity.component!!.className)
        }
    }
}
