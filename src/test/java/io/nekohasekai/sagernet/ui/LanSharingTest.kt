package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LocalSocksProfile
import io.nekohasekai.sagernet.bg.ServiceHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.tap
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration

/**
 * LAN sharing, opened from the tools page while connected through a SOCKS profile whose server runs
 * here: another device is played by a socket bound to 127.0.0.2, or by a network namespace.
 */
@RunWith(RobolectricTestRunner::class)
class LanSharingTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var local: LocalSocksProfile
    private val web get() = local.web
    private val host get() = local.host

    @Before
    fun startServers() {
        local = LocalSocksProfile()
    }

    @After
    fun stopServers() {
        // The settings outlive the test in this JVM: other tests expect a private inbound without users.
        DataStore.allowAccess = false
        DataStore.mixedUsername = ""
        DataStore.mixedPassword = ""
        local.close()
    }

    private fun connect() {
        SagerNet.startService()
        host.startRequested()
        ServiceHost.idleUntil("connected") { host.service.data.state == BaseService.State.Connected }
    }

    /** The screen asked the service to restart: the system starts it again. */
    private fun restarted() {
        waitFor("restart requested") { shadowOf(app).peekNextStartedService() != null }
        host.startRequested()
        waitFor("connected again") { host.service.data.state == BaseService.State.Connected }
    }

    /** The screen and the service post delayed work, so the clock moves on while waiting. */
    private fun waitFor(what: String, cond: () -> Boolean) = ServiceHost.idleUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); cond()
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /** The main screen's tools page, its LAN sharing entry, and the screen that entry starts. */
    private fun openFromMain(): ActivityController<LanSharingActivity> {
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        assertTrue(main.displayFragmentWithId(R.id.nav_tools))
        val title = main.getString(R.string.lan_sharing)
        waitUntil { texts(main.window.decorView).contains(title) }
        assertTrue(find(main.window.decorView) { it is TextView && it.text.toString() == title }!!.performClick())
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LanSharingActivity::class.java.name, intent.component!!.className)
        // Closed as the system would once it is left, so it follows no setting the next test writes.
        mainScreen.close()
        return Robolectric.buildActivity(LanSharingActivity::class.java, intent).setup()
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun enterPort(activity: LanSharingActivity, port: String) {
        shadowOf(activity).clickMenuItem(R.id.action_port)
        val dialog = latestAlert()
        (find(dialog.window!!.decorView) { it is EditText } as EditText).setText(port)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog delivers the click through the main looper.
        ShadowLooper.idleMainLooper()
    }

    /**
     * A SOCKS5 request from 127.0.0.2 to the shared port on 127.0.0.2 (reached only while the inbound
     * listens on all interfaces) with a user and password: the auth status, and the socket connected
     * to the web server when it is 0.
     */
    private fun socksFromOtherAddress(user: String, pass: String): Pair<Int, Socket> {
        val socket = Socket()
        socket.bind(InetSocketAddress("127.0.0.2", 0))
        socket.connect(InetSocketAddress("127.0.0.2", DataStore.mixedPort), 5_000)
        socket.soTimeout = 10_000
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        out.write(byteArrayOf(5, 1, 2))
        assertEquals(5, input.readUnsignedByte())
        assertEquals(2, input.readUnsignedByte())
        out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray())
        input.readUnsignedByte()
        val status = input.readUnsignedByte()
        if (status != 0) return status to socket
        val port = web.address.port
        out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        val reply = ByteArray(10)
        input.readFully(reply)
        assertEquals(0, reply[1].toInt())
        return status to socket
    }

    /** Sends a GET over the tunnel and reads until the body arrived, leaving the connection open. */
    private fun fetch(socket: Socket): String {
        socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: web\r\n\r\n".toByteArray())
        val text = StringBuilder()
        val buffer = ByteArray(1024)
        while (!text.endsWith("hello")) {
            val n = socket.getInputStream().read(buffer)
            if (n < 0) break
            text.append(String(buffer, 0, n))
        }
        return text.toString()
    }

    @Test
    fun sharingWithPortAndAuthServesAnotherAddressAndRefusesAWrongPassword() {
        connect()
        openFromMain().use { controller ->
            val activity = controller.get()
            // The port dialog, then the auth dialog: each restarts the running service.
            val port = LocalSocksProfile.freePort()
            enterPort(activity, port.toString())
            assertEquals(port, DataStore.mixedPort)
            restarted()
            activity.findViewById<View>(R.id.row_auth).performClick()
            latestAlert().run {
                findViewById<EditText>(R.id.mixed_username_edit)!!.setText("lan")
                findViewById<EditText>(R.id.mixed_password_edit)!!.setText("secret")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            restarted()
            assertTrue(texts(activity.window.decorView).contains("lan : ••••••"))

            // Not shared yet: the inbound listens on 127.0.0.1 only.
            assertTrue(runCatching { socksFromOtherAddress("lan", "secret") }.exceptionOrNull() is ConnectException)

            // The switch shares it: the service restarts with the inbound on every interface.
            activity.findViewById<View>(R.id.switch_lan_sharing).performClick()
            assertTrue(DataStore.allowAccess)
            restarted()
            assertEquals(activity.getString(R.string.lan_sharing_active), activity.findViewById<TextView>(R.id.text_hero_title).text.toString())

            val (status, socket) = socksFromOtherAddress("lan", "secret")
            assertEquals(0, status)
            socket.use { assertTrue(fetch(it).endsWith("hello")) }

            val (refused, other) = socksFromOtherAddress("lan", "wrong")
            other.use {
                assertEquals(1, refused)
                assertEquals(-1, it.getInputStream().read())
            }
        }
    }

    private fun ip(vararg args: String) = ProcessBuilder("ip", *args).inheritIO().start().waitFor()

    /**
     * Another device on the LAN: a network namespace joined to this host by a veth pair, the host
     * at 10.231.N.1 and the device at 10.231.N.2 (loopback addresses count as the phone itself).
     */
    private fun <T> withLanDevice(use: (hostIp: String, deviceIp: String, netns: String) -> T): T {
        val n = (ProcessHandle.current().pid() % 200 + 20).toString()
        val netns = "lanpeer$n"
        ip("netns", "del", netns)
        check(ip("netns", "add", netns) == 0 && ip("link", "add", "lanhost$n", "type", "veth", "peer", "name", "lanpeer$n", "netns", netns) == 0)
        ip("addr", "add", "10.231.$n.1/24", "dev", "lanhost$n")
        ip("link", "set", "lanhost$n", "up")
        ip("-n", netns, "addr", "add", "10.231.$n.2/24", "dev", "lanpeer$n")
        ip("-n", netns, "link", "set", "lanpeer$n", "up")
        try {
            return use("10.231.$n.1", "10.231.$n.2", netns)
        } finally {
            ip("netns", "del", netns)
        }
    }

    @Test
    fun aDeviceIsListedWithItsTrafficAndDisconnectingItClosesItsConnections() {
        DataStore.allowAccess = true
        DataStore.mixedUsername = "lan"
        DataStore.mixedPassword = "secret"
        // The page the device asks for sends its first bytes, then holds the connection open.
        val release = java.util.concurrent.CountDownLatch(1)
        web.createContext("/hold") {
            it.sendResponseHeaders(200, 0)
            it.responseBody.write("first bytes".toByteArray())
            it.responseBody.flush()
            release.await(30, java.util.concurrent.TimeUnit.SECONDS)
            it.close()
        }
        connect()
        withLanDevice { hostIp, deviceIp, netns ->
            val curl = ProcessBuilder(
                "ip", "netns", "exec", netns, "curl", "-s", "-N", "--max-time", "30",
                "--socks5-hostname", "lan:secret@$hostIp:${DataStore.mixedPort}", "http://127.0.0.1:${web.address.port}/hold",
            ).start()
            try {
                openFromMain().use { controller ->
                    val activity = controller.get()
                    val list = activity.findViewById<ViewGroup>(R.id.layout_devices_list)
                    // Listed by the screen's own poll, with the bytes its connection carried.
                    val total = activity.getString(R.string.lan_sharing_device_total, "")
                    waitFor("the device listed with its traffic") {
                        list.childCount > 0 && texts(list).contains(deviceIp) &&
                            list.getChildAt(0).findViewById<TextView>(R.id.text_device_status_detail).text.contains(total)
                    }
                    val row = list.getChildAt(0)
                    assertTrue(row.findViewById<View>(R.id.btn_disconnect_device).performClick())
                    // Closed by the engine, curl ends before the page would have.
                    waitFor("the connection closed") { !curl.isAlive }
                    assertTrue(release.count == 1L)
                    waitUntil { JSONObject(host.service.data.binder.activeConnectionsJson ?: "{}").getJSONArray("connections").length() == 0 }
                }
            } finally {
                release.countDown()
                curl.destroy()
            }
        }
    }

    @Test
    fun theTutorialCardOpensTheTutorial() {
        openFromMain().use { controller ->
            val activity = controller.get()
            activity.window.decorView.tap(activity.getString(R.string.lan_sharing_tutorial_title))
            assertEquals(activity.getString(R.string.lan_sharing_tutorial_content), latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        }
    }

    @Test
    fun aPortOutsideTheRangeShowsTheError() {
        openFromMain().use { controller ->
            val activity = controller.get()
            val port = DataStore.mixedPort
            for (text in listOf("80", "65536")) {
                enterPort(activity, text)
                assertEquals(activity.getString(R.string.lan_sharing_invalid_port), ShadowToast.getTextOfLatestToast())
                assertEquals(port, DataStore.mixedPort)
            }
        }
    }
}
