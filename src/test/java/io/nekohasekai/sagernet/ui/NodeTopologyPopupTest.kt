package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.FrameLayout
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LocalSocksProfile
import io.nekohasekai.sagernet.bg.ServiceHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket

/**
 * The selected chain's path: a long press on the main screen's state opens the node topology
 * popup, which lists the device, the chain's members in order and the entry address, and closes
 * on back; while connected, it shows the exit the probe measured and the routes of live connections.
 */
@RunWith(RobolectricTestRunner::class)
class NodeTopologyPopupTest {

    @Test
    fun longPressOnTheStateShowsTheChainPath() {
        // No service runs here; Robolectric would otherwise bind the main screen with a null binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        val servers = List(3) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }
        try {
            val groupId = DataStore.currentGroupId()
            val members = listOf("alpha", "beta", "gamma").mapIndexed { index, name ->
                SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = index + 1L).putBean(SOCKSBean().apply {
                    serverAddress = "127.0.0.1"; serverPort = servers[index].localPort; this.name = name; initializeDefaultValues()
                }))
            }
            // The chain's second member is itself a chain of two.
            val inner = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = 4L).putBean(ChainBean().apply {
                name = "inner"; proxies = members.drop(1).toMutableList(); initializeDefaultValues()
            }))
            DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = 5L).putBean(ChainBean().apply {
                name = "both"; proxies = mutableListOf(members[0], inner); initializeDefaultValues()
            }))

            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = controller.get()
            val content = main.findViewById<FrameLayout>(android.R.id.content)
            val before = content.childCount
            main.findViewById<View>(R.id.status).performLongClick()
            val popup = content.getChildAt(before)!!
            waitUntil { main.getString(R.string.node_topology_profile, "both") in texts(popup) }
            val shown = texts(popup)
            val device = shown.indexOf(main.getString(R.string.node_topology_device))
            assertEquals(
                listOf(
                    main.getString(R.string.node_topology_device),
                    main.getString(R.string.node_topology_entry), "alpha",
                    main.getString(R.string.node_topology_relay), "beta",
                    main.getString(R.string.node_topology_terminal), "gamma",
                ),
                shown.subList(device, device + 7),
            )
            // Not connected: the entry comes from the first member, the exit asks to connect first.
            waitUntil {
                texts(popup).containsAll(listOf(
                    "127.0.0.1:${servers[0].localPort}", main.getString(R.string.node_topology_exit_connect_first),
                ))
            }
            main.onBackPressedDispatcher.onBackPressed()
            assertEquals(before, content.childCount)
            controller.pause().stop().destroy()
        } finally {
            servers.forEach { it.close() }
        }
    }

    @Test
    fun connectedPopupShowsTheMeasuredExitAndTheLiveRoutes() {
        DataStore.enableConnectionsMonitor = true
        LocalSocksProfile(hops = 2).use { local ->
            SagerNet.startService()
            local.host.startRequested()
            ServiceHost.idleUntil("connected") { local.host.service.data.state == BaseService.State.Connected }
            // A connection held open through the chain.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort))).use { held ->
                held.connect(InetSocketAddress("127.0.0.1", local.web.address.port))
                Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                    val main = controller.get()
                    val content = main.findViewById<FrameLayout>(android.R.id.content)
                    main.findViewById<View>(R.id.status).performLongClick()
                    val popup = content.getChildAt(content.childCount - 1)
                    fun after(label: Int) = texts(popup).let { it.getOrNull(it.indexOf(main.getString(label)) + 1) }
                    // The probe enters by the first hop and leaves by the second; the live route names both.
                    waitUntil {
                        after(R.string.node_topology_entry_address) == "127.0.0.1:${local.upstreamPorts[0]}" &&
                            after(R.string.node_topology_exit_address) == "127.0.0.1" &&
                            texts(popup).any { main.getString(R.string.node_topology_route_count, "hop 1 · hop 2", 1) in it }
                    }
                }
            }
        }
    }
}
