package io.nekohasekai.sagernet.bg

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.getSystemService
import androidx.core.view.isVisible
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationHolder
import io.nekohasekai.sagernet.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/**
 * The proxy service from the main screen: the connect button starts it with a SOCKS profile whose
 * server runs here, traffic goes through the app's mixed inbound, and the notification's actions
 * stop it or reset its connections.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var local: LocalSocksProfile
    private val web get() = local.web
    private val host get() = local.host
    private val service get() = host.service

    @Before
    fun startServers() {
        local = LocalSocksProfile()
    }

    @After
    fun stopServers() {
        local.close()
        // The settings outlive the test (one database for the class): back to their defaults.
        DataStore.profileTrafficStatistics = true
        DataStore.smartAutoStop = false
    }

    private fun notification(): Notification = shadowOf(app.getSystemService<NotificationManager>()).getNotification(1)

    private fun action(title: Int) = notification().actions.first { it.title == app.getString(title) }

    /** Starts the service as the app does, and waits until it is connected. */
    private fun startConnected() {
        SagerNet.startService()
        host.startRequested()
        ServiceHost.idleUntil("connected") { service.data.state == BaseService.State.Connected }
    }

    /** A request through the app's mixed inbound reaches the web server through the profile. */
    private fun fetchThroughTheApp() {
        val conn = URL("http://127.0.0.1:${web.address.port}/").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
        assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })
    }

    /** The traffic loop has counted the session's traffic: the notification shows it. */
    private fun idleUntilCounted() = ServiceHost.idleUntil("traffic in the notification") {
        notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.startsWith("↑ 0") == false
    }

    @Test
    fun connectCarryTrafficAndStopFromTheNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val binding = activity.binding
            binding.fab.performClick()
            host.startRequested()
            ServiceHost.idleUntil("connected") { binding.status.text.toString() == activity.getString(R.string.connected) }
            assertEquals(activity.getString(R.string.disconnect), binding.fab.text.toString())
            assertEquals(ProxyService::class.java.name, service.javaClass.name)
            // The default actions: stop, next (when the group has another profile), switch.
            val titles = notification().actions.map { it.title.toString() }
            assertEquals(activity.getString(R.string.stop), titles.first())
            assertEquals(activity.getString(R.string.notification_switch), titles.last())

            fetchThroughTheApp()
            // The traffic loop counts it: the stats bar shows a download speed, the notification
            // the session traffic, the profile's row on the profiles page its traffic.
            val idle = "↓ " + activity.getString(R.string.speed, android.text.format.Formatter.formatFileSize(activity, 0))
            ServiceHost.idleUntil("a speed on the stats bar") { binding.rx.text.toString() != idle }
            idleUntilCounted()
            val list = (activity.currentMainFragment as ConfigurationFragment).currentGroupFragment!!.configurationListView
            ServiceHost.idleUntil("traffic on the profile's row") {
                list.measure(0, 0); list.layout(0, 0, 1080, 1920)
                (list.findViewHolderForItemId(DataStore.selectedProxy) as? ConfigurationHolder)?.binding?.trafficText?.isVisible == true
            }

            // The notification's stop action disconnects.
            action(R.string.stop).actionIntent.send()
            ServiceHost.idleUntil("stopped") { binding.status.text.toString() == activity.getString(R.string.not_connected) }
            assertEquals(BaseService.State.Stopped, service.data.state)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals(activity.getString(R.string.connect), binding.fab.text.toString())
        }
    }

    @Test
    fun profileTrafficStatisticsOffLeavesTheProfileUncounted() {
        DataStore.profileTrafficStatistics = false
        startConnected()
        fetchThroughTheApp()
        // With the switch on, the traffic loop writes the profile's counts every ten seconds.
        val end = System.currentTimeMillis() + 12_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!
        assertEquals(0L, profile.tx + profile.rx)
    }

    @Test
    fun aShortSessionIsCountedIntoTheProfile() {
        startConnected()
        fetchThroughTheApp()
        idleUntilCounted()
        // Stopped well before the loop's ten-second save.
        SagerNet.stopService()
        ServiceHost.idleUntil("stopped") { service.data.state == BaseService.State.Stopped }
        val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!
        assertTrue(profile.tx + profile.rx > 0L)
    }

    @Test
    fun startOnAPortInUseFailsWithItsReason() {
        ServerSocket(DataStore.mixedPort, 50, java.net.InetAddress.getByName("127.0.0.1")).use {
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                activity.binding.fab.performClick()
                host.startRequested()
                ServiceHost.idleUntil("stopped") { service.data.state == BaseService.State.Stopped && activity.binding.fab.isEnabled }
                assertEquals(activity.getString(R.string.not_connected), activity.binding.status.text.toString())
                assertTrue(shadowOf(service).isStoppedBySelf)
                assertEquals(null, service.data.proxy)
            }
        }
    }

    @Test
    fun resetActionDropsConnectionsAndRestarts() {
        DataStore.notificationActions = setOf(ServiceNotification.ACTION_STOP, ServiceNotification.ACTION_RESET)
        startConnected()
        // A connection held open through the engine.
        val held = java.net.Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
        held.connect(InetSocketAddress("127.0.0.1", web.address.port))
        ServiceHost.idleUntil("the connection listed") {
            JSONObject(service.data.binder.activeConnectionsJson ?: "{}").optJSONArray("connections")?.length() == 1
        }

        action(R.string.reset_connections).actionIntent.send()
        ServiceHost.idleUntil("restart requested") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(app.getString(R.string.reset_connections_done), ShadowToast.getTextOfLatestToast())
        assertEquals(-1, held.getInputStream().read())
        held.close()
        host.startRequested()
        ServiceHost.idleUntil("connected again") { service.data.state == BaseService.State.Connected }
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectionsPageListsAnOpenConnectionAndClosesIt() {
        DataStore.enableConnectionsMonitor = true
        startConnected()
        val held = java.net.Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
        held.connect(InetSocketAddress("127.0.0.1", web.address.port))
        held.soTimeout = 10_000
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertTrue(activity.displayFragmentWithId(R.id.nav_connections))
            // The page polls on a timer, so the clock moves on while waiting.
            fun waitFor(what: String, cond: () -> Boolean) = ServiceHost.idleUntil(what) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); cond()
            }
            val list = { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_connections) }
            waitFor("the connection on the page") { list()?.adapter?.itemCount == 1 }
            val row = list()!!.run {
                measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
                getChildAt(0)
            }
            assertTrue(row.findViewById<android.widget.TextView>(R.id.conn_host).text.endsWith(":${web.address.port}"))

            row.findViewById<android.view.View>(R.id.conn_close_btn).performClick()
            assertEquals(-1, held.getInputStream().read())
            held.close()
            waitFor("the page emptied") { list()!!.adapter!!.itemCount == 0 }
        }
    }

    @Test
    fun nightModeRecoloursTheNotification() {
        startConnected()
        assertEquals(Color.parseColor("#2563EB"), notification().color)
        // The system turns dark and says so; the default icon's accent follows it.
        RuntimeEnvironment.setQualifiers("+night")
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        ServiceHost.idleUntil("the dark accent") { notification().color == Color.parseColor("#3B82F6") }
    }

    /** The device is on a Wi-Fi network at 192.168.7.2, which the auto-stop rule trusts. */
    private fun onTrustedWifi() {
        val connectivity = app.getSystemService<ConnectivityManager>()!!
        val wifi = connectivity.allNetworks.first()
        shadowOf(connectivity).setNetworkCapabilities(
            wifi, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        )
        shadowOf(connectivity).setLinkProperties(
            wifi, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.7.2"), 24)) }
        )
        DataStore.smartAutoStopNetworks = "192.168.7.0/24"
    }

    /** The network is first checked 1.5 s after auto-stop starts, so the clock moves on while waiting. */
    private fun idleUntilSuspended() = ServiceHost.idleUntil("suspended") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        service.data.state == BaseService.State.Suspended
    }

    @Test
    fun aTrustedNetworkSuspendsEachSessionAndTheNotificationOffersResume() {
        onTrustedWifi()
        DataStore.smartAutoStop = true
        SagerNet.startService()
        host.startRequested()
        idleUntilSuspended()
        assertEquals(
            app.getString(R.string.service_suspended_detail, "192.168.7.2"),
            notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertEquals(
            listOf(app.getString(R.string.smart_auto_stop_resume), app.getString(R.string.stop)),
            notification().actions.map { it.title.toString() },
        )
        // Stopped and started again on the same network (the service object stays), it is suspended again.
        action(R.string.stop).actionIntent.send()
        ServiceHost.idleUntil("stopped") { service.data.state == BaseService.State.Stopped }
        SagerNet.startService()
        host.startRequested()
        idleUntilSuspended()
    }

    @Test
    fun smartAutoStopSwitchedOnWhileConnectedSuspends() {
        onTrustedWifi()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            startConnected()
            // The settings switch reaches the running service through the main screen.
            DataStore.smartAutoStop = true
            idleUntilSuspended()
        }
    }
}
