/*
 * Runs balancer profiles over local SOCKS servers under Robolectric and checks the strategy UI
 * against the live service. Each test stores member profiles and a BalancerBean that groups them.
 * It points the connection test URL at the local profile's web server so URL tests stay on
 * loopback, then starts the service and waits for it. The first test goes from the profiles page
 * card into the statistics screen, checks every member, pins one and restores automatic choice.
 * The second adds a member delayed by two seconds and expects the faster one to carry traffic; the
 * third selects a balancer from the profile list and expects the card to follow the restart.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LocalSocksProfile
import io.nekohasekai.sagernet.bg.ServiceHost.Companion.idleUntil
import io.nekohasekai.sagernet.bg.StrategySnapshot
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

/**
 * A running balancer: its card on the profiles page opens the strategy statistics, which list its
 * members with the delays their URL tests measured, pin the tapped one and restore automatic
 * selection; it leaves by its faster member once tested, and the profiles page's card follows.
 */
@RunWith(RobolectricTestRunner::class)
class StrategyStatsTest {

    /**
     * Assigned only by the first two tests; the third keeps its own local profile and closes it
     * with use.
     */
    private lateinit var local: LocalSocksProfile

    @After
    fun stop() {
        // Guarded because the field is never assigned when the third test runs.
        if (::local.isInitialized) local.close()
    }

    @Test
    fun balancerCardOpensStatisticsThatPinAMember() {
        // Two hops give two member profiles; the pin check below expects members[1] to be the one
        // named hop 2.
        local = LocalSocksProfile(hops = 2)
        val host = local.host
        val members = local.hopIds
        // URL tests fetch from the local profile's own web server on loopback.
        DataStore.connectionTestURL = "http://127.0.0.1:${local.web.address.port}/"
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(BalancerBean().apply {
            name = "both"; proxies = members.toMutableList(); initializeDefaultValues()
        }))
        SagerNet.startService()
        host.startRequested()
        idleUntil("connected") { host.service.data.state == BaseService.State.Connected }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With a balancer running, the profiles page shows its strategy card; clicking it only
        // records the started intent, which then builds the statistics activity by hand.
        val card = main.findViewById<View>(R.id.card_strategy_status)!!
        assertEquals(View.VISIBLE, card.visibility)
        card.performClick()
        val intent = shadowOf(main).nextStartedActivity
        Robolectric.buildActivity(StrategyStatsActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            // The adapter fills from the service, hence the wait for both members before anything
            // is tapped.
            val list = activity.findViewById<RecyclerView>(R.id.recycler_strategy_members)!!
            idleUntil("two members") { list.adapter!!.itemCount == 2 }
            // Check all tests each member through its own server.
            activity.findViewById<View>(R.id.btn_check_all)!!.performClick()
            // Completion is read from the toast formatted with 2 and 2 for the two members
            // checked.
            idleUntil("the check") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.strategy_check_done, 2, 2) }
            // Robolectric does not lay the list out by itself; measuring and laying it out in a
            // 1000 by 2000 box creates view holders for both rows so they can be fetched by
            // position.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            val rows = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            // After the check every row must show a whole-number delay such as 12 ms.
            for (row in rows) assertTrue(row.findViewById<TextView>(R.id.text_member_delay).text.matches(Regex("\\d+ ms")))
            // Taps the row of the member named hop 2 to pin it.
            rows.first { it.findViewById<TextView>(R.id.text_member_name).text.toString() == "hop 2" }
                .findViewById<View>(R.id.row_root).performClick()
            idleUntil("the pin") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.strategy_pin_applied, "hop 2") }
            // The live box must now route the outbound tagged balancer-<selected id> through the
            // outbound tagged proxy-<id of members[1]>.
            assertEquals("proxy-${members[1]}", host.service.data.proxy!!.box.getActiveOutboundTag("balancer-${DataStore.selectedProxy}"))
            // Restore auto hands the choice back to the group.
            activity.findViewById<View>(R.id.btn_restore_auto)!!.performClick()
            idleUntil("auto") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.strategy_pin_restored) }
            // Once automatic choice is back, the restore button is no longer visible.
            assertTrue(activity.findViewById<View>(R.id.btn_restore_auto)!!.visibility != View.VISIBLE)
        }
    }

    @Test
    fun balancerLeavesByItsFasterMemberAndItsCardFollows() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { slow ->
        local = LocalSocksProfile()
        // The profile selected at this point is kept as the fast member before the balancer
        // replaces the selection.
        val fast = DataStore.selectedProxy
        // The slow member's server passes each connection on to the same upstream 2 s late.
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the listener is closed; runCatching turns that into null and
                // the loop stops.
                val client = runCatching { slow.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    // Each accepted connection waits two seconds before it is joined to the first
                    // upstream port, so traffic through this member starts at least that much
                    // later.
                    Thread.sleep(2000)
                    Socket("127.0.0.1", local.upstreamPorts[0]).use { server ->
                        thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(server.getOutputStream()) } }
                        runCatching { server.getInputStream().copyTo(client.getOutputStream()) }
                    }
                    // Closes the client once the upstream has stopped sending.
                    client.close()
                }
            }
        }
        val slowId = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = slow.localPort; name = "slow"; initializeDefaultValues()
        }))
        DataStore.connectionTestURL = "http://127.0.0.1:${local.web.address.port}/"
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(BalancerBean().apply {
            // The slow member is listed first, so the expected choice of the fast one does not
            // follow from list order.
            name = "both"; proxies = mutableListOf(slowId, fast); initializeDefaultValues()
        }))
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val main = controller.get()
            // The page exists before the service starts, so its card must update in place.
            SagerNet.startService()
            local.host.startRequested()
            // Once its members are tested, the card names the fast one and its delay, on the page it was.
            idleUntil("the fast member on the card") {
                main.findViewById<TextView>(R.id.strategy_status_text).text == "local socks" &&
                    main.findViewById<TextView>(R.id.strategy_status_delay).text.matches(Regex("\\d+ ms"))
            }
            // Fetches the test URL through the mixed inbound as an HTTP proxy so a real connection
            // passes the balancer.
            URL(DataStore.connectionTestURL).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
                .getInputStream().use { it.readBytes() }
            // The box's connection list must name the fast member's outbound, proxy-<fast id>, as
            // the one in use.
            assertTrue(local.host.service.data.proxy!!.box.connectionsJSON.contains("\"proxy-$fast\""))
            // The statistics header tells when the group checked.
            main.findViewById<View>(R.id.card_strategy_status)!!.performClick()
            Robolectric.buildActivity(StrategyStatsActivity::class.java, shadowOf(main).nextStartedActivity).setup().use { stats ->
                val subtitle = stats.get().findViewById<TextView>(R.id.text_strategy_subtitle)!!
                // Expected subtitle prefix: the last-check string formatted with the just-now
                // wording.
                val checked = main.getString(R.string.strategy_meta_last_check, main.getString(R.string.strategy_time_just_now))
                idleUntil("the last check") { subtitle.text.startsWith(checked) }
            }
        }
    }

    @Test
    fun selectingABalancerShowsItsCardWithTheMemberInUse() = LocalSocksProfile().use { local ->
        val member = DataStore.selectedProxy
        // The local profile's SOCKS member is the only member of a balancer stored with user order
        // 1, so the balancer lists second.
        SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId(), userOrder = 1L).putBean(BalancerBean().apply {
            name = "balancer"; proxies = mutableListOf(member); initializeDefaultValues()
        }))
        SagerNet.startService()
        local.host.startRequested()
        idleUntil("connected") { local.host.service.data.state == BaseService.State.Connected }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val main = controller.get()
            val card = main.findViewById<View>(R.id.card_strategy_status)!!
            // While the plain member runs, the strategy card stays gone.
            assertEquals(View.GONE, card.visibility)
            val list = main.findViewById<RecyclerView>(R.id.configuration_list)!!
            idleUntil("two rows") { list.adapter!!.itemCount == 2 }
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            // Position 1 is the balancer row; clicking its content view selects it, and the card
            // shows at once.
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.content).performClick()
            assertEquals(View.VISIBLE, card.visibility)
            // The service restarts on the balancer; the card names the member it uses and that member's delay.
            idleUntil("the member stopped") { local.host.service.data.state == BaseService.State.Stopped }
            // After the selection the service has stopped; the test starts it again itself.
            local.host.startRequested()
            // Waits for the balancer to be the current profile and the service connected again, so
            // the snapshot below belongs to the balancer.
            idleUntil("the balancer running") { DataStore.currentProfile != member && local.host.service.data.state == BaseService.State.Connected }
            // The snapshot is read as JSON through the page's service connection; its active
            // member must be the one named local socks.
            val snapshot = StrategySnapshot.parse(main.connection.service!!.activeStrategySnapshotJson)!!
            assertEquals("local socks", snapshot.activeName)
            // Builds the expected delay text from the snapshot: a positive activeDelay such as 35
            // uses the latency string with 35, while 0 or below uses the untested string.
            val delay = if (snapshot.activeDelay > 0) main.getString(R.string.strategy_latency_ms, snapshot.activeDelay) else main.getString(R.string.strategy_untested)
            idleUntil("the member on the card") {
                main.findViewById<TextView>(R.id.strategy_status_text).text == snapshot.activeName &&
                    main.findViewById<TextView>(R.id.strategy_status_delay).text == delay
            }
        }
    }
}
