/*
 * Runs the connections page and the live graphs page of MainActivity against real traffic. Before
 * each test, startServers switches connection monitoring on and builds a LocalSocksProfile, and
 * stopServers closes that profile after each test. Each test first calls connect(), which starts
 * the service and returns only once the hosted service reports Connected. The test then opens real
 * sockets through DataStore.mixedPort, so the pages have live rows and samples to show. Checks go
 * through waitFor, which moves the paused main looper's clock forward between tries, because the
 * pages refresh on timers rather than on demand.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.LocalSocksProfile
import io.nekohasekai.sagernet.bg.ServiceHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.TrafficStatsDb
import io.nekohasekai.sagernet.withWord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The monitor pages while connected through a SOCKS profile whose server runs here: the
 * connections page's filters and bulk close, and the live graphs page's charts and statistics.
 */
@RunWith(RobolectricTestRunner::class)
class MonitorsTest {

    private lateinit var local: LocalSocksProfile
    /**
     * web and host are getters, not stored values, because local is only assigned in startServers;
     * reading them before that throws UninitializedPropertyAccessException.
     */
    private val web get() = local.web
    private val host get() = local.host

    @Before
    fun startServers() {
        // Turned on before the profile and service exist, since both tests read the connections
        // monitor's data once connected.
        DataStore.enableConnectionsMonitor = true
        local = LocalSocksProfile()
    }

    @After
    fun stopServers() {
        // Runs after every test, passed or failed, so one test's servers are not left open for the
        // next.
        local.close()
    }

    private fun connect() {
        // connect() returns only after the hosted service's own state reads Connected, so callers
        // can route traffic through mixedPort at once.
        SagerNet.startService()
        host.startRequested()
        ServiceHost.idleUntil("connected") { host.service.data.state == BaseService.State.Connected }
    }

    /** The pages poll on a timer, so the clock moves on while waiting. */
    private fun waitFor(what: String, cond: () -> Boolean) = ServiceHost.idleUntil(what) {
        // Each try first advances the main looper's clock by 300 ms, running any delayed tasks due
        // in that span, so the pages' polling fires; idleUntil decides how many tries are made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); cond()
    }

    private fun hold(port: Int) = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.mixedPort))).apply {
        connect(InetSocketAddress("127.0.0.1", port))
        soTimeout = 10_000
    }

    /**
     * Reads Robolectric's record of the most recently shown dialog; the cast throws if that dialog
     * is not an AlertDialog, such as the detail bottom sheet.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun connectionsFilterSearchAndCloseAll() {
        connect()
        // A second loopback listener on a system-chosen port, so the two held connections differ
        // by destination port and the searches below can tell them apart.
        val other = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        val first = hold(web.address.port)
        val second = hold(other.localPort)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertTrue(activity.displayFragmentWithId(R.id.nav_connections))
            // Re-reads the adapter's count on every call; it yields null while the list is not in
            // the view tree, which matches neither 2 nor 0.
            val count = { activity.findViewById<RecyclerView>(R.id.recycler_connections)?.adapter?.itemCount }
            waitFor("both connections") { count() == 2 }

            // A row opens the detail sheet, fully expanded; its id row copies the connection id.
            val list = activity.findViewById<RecyclerView>(R.id.recycler_connections)
            // Nothing lays the list out on its own here, so it is measured and laid out at a fixed
            // 1080×1920 to create row views; without this getChildAt(0) returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.getChildAt(0).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            // The sheet does not reach STATE_EXPANDED at once, so the check is polled while the
            // clock moves on.
            waitFor("the sheet expanded") { (sheet as BottomSheetDialog).behavior.state == BottomSheetBehavior.STATE_EXPANDED }
            assertTrue(sheet.findViewById<TextView>(R.id.detail_host).text.startsWith("127.0.0.1:"))
            val id = sheet.findViewById<TextView>(R.id.detail_id)
            // Clicking the id row puts its text on the clipboard; the first clip item must equal
            // the shown id.
            id.performClick()
            val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
            assertEquals(id.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
            sheet.dismiss()

            // Plain search, then a regex matching both ports.
            val search = activity.findViewById<EditText>(R.id.et_search)
            // A plain search for one port keeps one row. The next pattern, read literally, matches
            // no address, so the count drops to 0; with regex on, for ports 41000 and 42000 the
            // pattern ":(41000|42000)$" matches the end of both addresses and the count returns to
            // 2.
            search.setText(":${other.localPort}")
            waitFor("the searched connection") { count() == 1 }
            search.setText(":(${web.address.port}|${other.localPort})$")
            waitFor("no plain match") { count() == 0 }
            activity.findViewById<View>(R.id.btn_regex_toggle).performClick()
            waitFor("both by regex") { count() == 2 }
            // Clearing the search empties the field, which is checked after the sort button is
            // looked up by its word.
            activity.findViewById<View>(R.id.btn_clear_search).performClick()
            // The sort order button carries its word.
            activity.window.decorView.withWord(activity.getString(R.string.connections_sort_order))
            assertEquals("", search.text.toString())

            // The UDP chip hides both TCP connections; All shows them again.
            val chips = activity.findViewById<ChipGroup>(R.id.chip_group_filter)
            // Finds a chip by its exact label; first throws NoSuchElementException if no chip
            // carries that text.
            fun chip(text: String) = (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text == text }
            // Both held connections are TCP through SOCKS, so the UDP filter leaves none.
            chips.check(chip("UDP").id)
            waitFor("no UDP connection") { count() == 0 }
            chips.check(chip(activity.getString(R.string.connections_filter_all)).id)
            waitFor("all again") { count() == 2 }

            // Close all, confirmed, ends both; they show on the closed tab.
            activity.findViewById<View>(R.id.btn_close_all).performClick()
            // Close all only acts after the confirmation dialog's positive button is pressed.
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the page emptied") { count() == 0 }
            // read() returning -1 shows the proxy closed each held socket from its side; hold's 10
            // s timeout bounds the wait.
            assertEquals(-1, first.getInputStream().read())
            assertEquals(-1, second.getInputStream().read())
            activity.findViewById<View>(R.id.btn_tab_closed).performClick()
            waitFor("the closed tab") { count() == 2 }
            // The closed tab's label is formatted from the same string with the count 2.
            assertEquals(activity.getString(R.string.connections_tab_closed, 2), activity.findViewById<TextView>(R.id.btn_tab_closed).text.toString())
        }
        // These sockets are closed only after the activity is done with them.
        first.close()
        second.close()
        other.close()
    }

    @Test
    fun liveGraphsShowTrafficAndStatisticsAndClearThem() {
        // Statistics are wiped first so the total, the profile row and the empty state reflect
        // only this test's traffic.
        TrafficStatsDb.clearAll()
        connect()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertTrue(activity.displayFragmentWithId(R.id.nav_traffic))
            // A plain HTTP request through the HTTP side of the same mixed port; the local web
            // server's body must read "hello".
            val conn = URL("http://127.0.0.1:${web.address.port}/")
                .openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DataStore.mixedPort)))
            assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })

            // The traffic chart gets the recorded samples, with proxy traffic in them.
            waitFor("proxy traffic on the chart") {
                (0 until LiveHistory.series.size).any { LiveHistory.series.value(0, it) > 0 || LiveHistory.series.value(1, it) > 0 }
            }
            // Bytes sent through the proxy are charted as proxy upload, not as download.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { sink ->
                thread { sink.accept().use { it.getInputStream().readBytes() } }
                // The accepting thread drains the sink so a 1 MiB write (1 shl 20 = 1,048,576
                // bytes) through the proxy does not stall on full buffers.
                hold(sink.localPort).use { it.getOutputStream().write(ByteArray(1 shl 20)) }
                waitFor("proxy upload on the chart") {
                    (0 until LiveHistory.series.size).any {
                        // In one single sample, proxy upload must exceed 100,000 bytes while proxy
                        // download stays under it, so upload counted as download would fail.
                        LiveHistory.series.value(LiveStatsBatch.PROXY_UP, it) > 100_000 &&
                            LiveHistory.series.value(LiveStatsBatch.PROXY_DOWN, it) < 100_000
                    }
                }
            }

            // Disconnected, the day's traffic is in the database and the table shows it.
            SagerNet.stopService()
            // The statistics are read only after DataStore reports the service Stopped.
            waitFor("stopped") { DataStore.serviceState == BaseService.State.Stopped }
            // Both lambdas look the views up afresh on each call, so they follow page changes.
            val summary = { activity.findViewById<TextView>(R.id.tv_summary_total).text.toString() }
            val empty = { activity.findViewById<View>(R.id.tv_stats_empty).visibility == View.VISIBLE }
            // "0 B" is the summary with nothing recorded, as the last step checks; the day's
            // traffic must raise it and fill the table.
            waitFor("the day's total") { summary() != "0 B" && !empty() }

            // Per profile: the profile's row, and clearing its statistics empties the table.
            activity.findViewById<View>(R.id.btn_dim_profile).performClick()
            val rows = activity.findViewById<android.view.ViewGroup>(R.id.stats_table_rows)
            val firstTitle = { rows.getChildAt(0).findViewById<TextView>(R.id.stat_title).text.toString() }
            // The first row in the per-profile view must be titled "local socks".
            waitFor("the profile's row") { !empty() && firstTitle() == "local socks" }
            rows.getChildAt(0).performClick()
            // The row's dialog clears that profile's statistics through its neutral button; with
            // only this profile recorded, the table goes empty.
            latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            waitFor("the profile's statistics cleared") { empty() }

            // Clearing all statistics empties the day too.
            activity.findViewById<View>(R.id.btn_dim_daily).performClick()
            // The daily view still shows today's row, since only the profile's statistics were
            // cleared.
            waitFor("the day's row") { !empty() && firstTitle() == activity.getString(R.string.traffic_stats_period_today) }
            activity.findViewById<View>(R.id.btn_stats_clear).performClick()
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // After the confirmed clear-all, both the table and the summary return to their empty
            // forms.
            waitFor("all statistics cleared") { empty() && summary() == "0 B" }
        }
    }
}
