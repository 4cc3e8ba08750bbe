/*
 * Runs the profiles page under Robolectric against two local servers that are started before each
 * test and stopped after it. One is a JDK HttpServer that answers the connectivity URL and serves
 * or absorbs a /file payload. The other is an engine instance with a mixed inbound. Each test
 * writes a fresh group of profiles that point at that proxy or at a refused port, opens
 * MainActivity, and starts a test from the toolbar, a row or a dialog. It then polls with waitFor
 * until DataStore.isRunningTest is false and reads the stored results back from SagerDatabase.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationHolder
import libcore.BoxInstance
import libcore.Libcore
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowPopupMenu
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The profiles page's tests: URL test, TCP ping and speed test, through upstream proxies on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ProfileTestsTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: ConfigurationFragment
    private lateinit var web: HttpServer
    private lateinit var upstream: BoxInstance
    private var upstreamPort = 0
    /**
     * Binds an ephemeral port and releases it at once, so connections to this number are refused
     * and the profiles that use it fail every kind of test.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before
    fun startServers() {
        // Robolectric would otherwise bind the service action with a null binder; declared
        // unbindable, the page runs without a service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        // Deletes every group with its profiles, so the page shows only the group that group()
        // creates in this test.
        SagerDatabase.groupDao.allGroups().forEach {
            SagerDatabase.proxyDao.deleteByGroup(it.id)
            SagerDatabase.groupDao.deleteGroup(it)
        }
        // The tests poll this flag for the end of a run; a value left true would make every such
        // wait time out.
        DataStore.isRunningTest = false
        // Each GET of /file writes this 256 KiB block 8 times, so a download is 8 × 262144 =
        // 2097152 bytes, matching the declared Content-Length.
        val block = ByteArray(256 * 1024)
        // Port 0 takes a free ephemeral port, which is read back later through web.address.port.
        web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of -1 tells HttpServer there is no body, which a 204 reply requires.
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            createContext("/file") { exchange ->
                when (exchange.requestMethod) {
                    "GET" -> {
                        exchange.sendResponseHeaders(200, 8L * block.size)
                        exchange.responseBody.use { out -> repeat(8) { out.write(block) } }
                    }
                    "POST" -> {
                        // Reads the whole upload before replying, so the client's POST completes
                        // only after all its bytes are sent.
                        exchange.requestBody.use { it.readBytes() }
                        exchange.sendResponseHeaders(200, -1)
                    }
                    else -> exchange.sendResponseHeaders(200, -1)
                }
                exchange.close()
            }
            // A cached pool serves each exchange on its own thread, so a slow download does not
            // hold up other requests.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        // The upstream proxy server: an engine whose mixed inbound (SOCKS5 and HTTP) connects directly.
        upstreamPort = ServerSocket(0).use { it.localPort }
        upstream = Libcore.newSingBoxInstance(
            JSONObject().put("inbounds", JSONArray().put(
                JSONObject().put("type", "mixed").put("listen", "127.0.0.1").put("listen_port", upstreamPort)
            )).toString(), null
        ).apply { start() }
        // Points URL tests at the local 204 endpoint, so a result depends only on the loopback
        // proxy path.
        DataStore.connectionTestURL = "http://127.0.0.1:${web.address.port}/generate_204"
    }

    @After
    fun stopServers() {
        // Only tests that called openPage() have an activity to tear down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        upstream.close()
        web.stop(0)
    }

    private fun bean(bean: AbstractBean, name: String, port: Int) = bean.apply {
        // initializeDefaultValues() runs after the address, port and name are set; the same bean
        // is returned for group().
        serverAddress = "127.0.0.1"; serverPort = port; this.name = name; initializeDefaultValues()
    }

    /** A group of the given order with its profiles; made the selected group. */
    private fun group(order: Int, vararg beans: AbstractBean): Long {
        // userOrder counts from 1 in argument order, which is why the page first lists the
        // profiles as passed, e.g. socks, closed, http.
        val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = "tests", order = order))
        beans.forEachIndexed { index, bean ->
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = index + 1L).putBean(bean))
        }
        DataStore.selectedGroup = groupId
        return groupId
    }

    /**
     * Polls for up to 20 s. Each round checks the deadline, runs pending main-looper tasks so
     * posted UI updates happen, and sleeps 10 ms so background test threads can progress.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun openPage() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        // The page is ready only once the current group's adapter has loaded profile ids; before
        // that, the menus and rows have nothing to act on.
        waitFor("the group's page") { fragment.currentGroupFragment?.adapter?.allConfigurationIdList?.isNotEmpty() == true }
    }

    /**
     * performIdentifierAction returns false when no item with that id handles it, so a missing
     * menu entry fails here instead of hanging in a later wait.
     */
    private fun menu(id: Int) = assertTrue(fragment.toolbar.menu.performIdentifierAction(id, 0))

    /**
     * Keys are display names, so the names within one test's group must differ, or associateBy
     * keeps only the last profile.
     */
    private fun profiles(groupId: Long) = SagerDatabase.proxyDao.getByGroup(groupId).associateBy { it.displayName() }

    /**
     * Follows the adapter's current id order, which changes when results re-sort the list.
     */
    private fun shownNames() = fragment.currentGroupFragment!!.adapter!!.let { adapter ->
        adapter.configurationIdList.map { adapter.configurationList.getValue(it).displayName() }
    }

    private fun row(name: String): ConfigurationHolder {
        val list = fragment.currentGroupFragment!!.configurationListView
        // Robolectric does not lay the list out by itself; without a measure and layout pass, no
        // holders are bound and the lookup below returns null, making the cast throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(shownNames().indexOf(name)) as ConfigurationHolder
    }

    private fun rowStatus(name: String) = row(name).binding.profileStatus.text.toString()

    @Test
    fun urlTestStoresEachLatencyOrErrorSortsByDelayAndTheGroupMenuRemovesTheFailed() {
        val groupId = group(
            2,
            bean(SOCKSBean(), "socks", upstreamPort),
            bean(SOCKSBean(), "closed", closedPort),
            bean(HttpBean(), "http", upstreamPort),
        )
        openPage()
        assertEquals(listOf("socks", "closed", "http"), shownNames())
        menu(R.id.action_url_test)
        waitFor("the test to end") { !DataStore.isRunningTest }
        val results = profiles(groupId)
        for (name in listOf("socks", "http")) {
            // Both reachable profiles reach the same upstream proxy, one over SOCKS5 and one over
            // HTTP, and each must store status 1 with a positive delay.
            assertEquals(name, 1, results.getValue(name).status)
            assertTrue(results.getValue(name).ping > 0)
        }
        // The refused port must give status 3 together with a non-empty error message.
        assertEquals(3, results.getValue("closed").status)
        assertTrue(results.getValue("closed").error.orEmpty().isNotEmpty())

        // Sorting by delay happens after the results arrive, so it is awaited rather than checked
        // at once.
        waitFor("the failed profile sorted last") { shownNames().last() == "closed" }
        assertEquals(fragment.getString(R.string.profile_ping_ms, results.getValue("socks").ping), rowStatus("socks"))

        // The group menu (a long press on the group's tab) removes the profile whose test failed.
        assertTrue(fragment.tabLayout.getTabAt(fragment.tabLayout.selectedTabPosition)!!.view.performLongClick())
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(7, 0))
        // The two survivors may come in either order, because their delays can tie or swap.
        waitFor("the failed profile removed") { shownNames() == listOf("socks", "http") || shownNames() == listOf("http", "socks") }
        assertEquals(setOf("socks", "http"), profiles(groupId).keys)
    }

    @Test
    fun aRowsStatusTestsThatProfileAlone() {
        val groupId = group(0, bean(SOCKSBean(), "socks", upstreamPort), bean(HttpBean(), "http", upstreamPort))
        openPage()
        row("socks").binding.profileStatus.performClick()
        waitFor("the test to end") { !DataStore.isRunningTest }
        assertEquals(1, profiles(groupId).getValue("socks").status)
        // The http profile keeps status 0, which shows that the click tested only its own row.
        assertEquals(0, profiles(groupId).getValue("http").status)
    }

    @Test
    fun tcpPingStoresTheConnectTimeOrTheError() {
        val groupId = group(0, bean(SOCKSBean(), "open", upstreamPort), bean(SOCKSBean(), "closed", closedPort))
        openPage()
        menu(R.id.action_tcp_ping)
        waitFor("the ping to end") { !DataStore.isRunningTest }
        val results = profiles(groupId)
        assertEquals(1, results.getValue("open").status)
        assertTrue(results.getValue("open").ping > 0)
        assertEquals(3, results.getValue("closed").status)
        // The row's text updates after the stored result, so it is polled until it shows the
        // formatted delay.
        waitFor("the row's latency") { rowStatus("open") == fragment.getString(R.string.profile_ping_ms, results.getValue("open").ping) }
    }

    @Test
    fun speedTestMeasuresDownloadAndUploadThroughTheProfile() {
        DataStore.simpleDownloadURL = "http://127.0.0.1:${web.address.port}/file"
        // The timeout is stored as a string; 2500 ms keeps the run short while both directions
        // still move some data.
        DataStore.speedTestTimeoutMs = "2500"
        val groupId = group(0, bean(SOCKSBean(), "socks", upstreamPort))
        openPage()
        menu(R.id.action_speed_test)
        waitFor("the speed test to end") { !DataStore.isRunningTest }
        val profile = profiles(groupId).getValue("socks")
        // Both rates must be positive, which shows that the GET and the POST to /file each went
        // through the proxy.
        assertEquals(Libcore.SpeedTestModeDownloadUpload, profile.speedTestMode)
        assertTrue(profile.downloadBps > 0 && profile.uploadBps > 0)
        waitFor("the row's rates") { rowStatus("socks").contains("↓") }
    }

    @Test
    fun cancellingASpeedTestStopsItWithoutAResult() {
        DataStore.simpleDownloadURL = "http://127.0.0.1:${web.address.port}/file"
        // A 60 s timeout cannot expire within waitFor's 20 s, so only the cancel below can end
        // this run.
        DataStore.speedTestTimeoutMs = "60000"
        val groupId = group(0, bean(SOCKSBean(), "socks", upstreamPort))
        openPage()
        menu(R.id.action_speed_test)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Live entries appear once transfer progress is reported, so the cancel lands
        // mid-download.
        waitFor("the download") { fragment.currentGroupFragment!!.adapter!!.speedTestLive.isNotEmpty() }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the test to stop") { !DataStore.isRunningTest }
        assertTrue(!dialog.isShowing)
        // A cancelled run stores no rate, so downloadBps stays 0.
        assertEquals(0L, profiles(groupId).getValue("socks").downloadBps)
    }
}
