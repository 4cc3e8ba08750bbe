package io.nekohasekai.sagernet.ui

import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.localTlsContext
import io.nekohasekai.sagernet.openPage
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.tap
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.clearCache
import io.nekohasekai.sagernet.utils.getCachedInfo
import io.nekohasekai.sagernet.utils.getCachedRiskReport
import io.nekohasekai.sagernet.waitUntil
import io.nekohasekai.sagernet.widget.RiskScoreGaugeView
import io.nekohasekai.sagernet.withWord
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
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
import org.robolectric.shadows.ShadowLooper

/**
 * The exit IP jobs while connected: the stats bar's exit IP and its details sheet with the risk
 * report, the diagnostics page with pinned services, and the IP lookup tool. The lookup and risk
 * services are https names the test hosts file maps to 127.0.0.1 (my.ippure.com, proxycheck.io,
 * gitlab.com, api.cloudflare.com), served here with a certificate the run's trust store holds;
 * ip-api.com is served over http. Requests go through the app's mixed inbound (the engine
 * stand-in), as they do while connected.
 */
@RunWith(RobolectricTestRunner::class)
class ExitIpTest {

    private val exitIp = "203.0.113.7"
    private val directIp = "198.51.100.20"
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var tls: HttpsServer
    private lateinit var ipApi: HttpServer
    private lateinit var box: BoxInstance
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun start() {
        tls = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tlsContext)
        }
        tls.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
            asked += host + ex.requestURI.path
            when (host) {
                "my.ippure.com" -> ex.reply(200, JSONObject().put("ip", exitIp).put("country", "Japan")
                    .put("countryCode", "JP").put("region", "Tokyo").put("city", "Chiyoda")
                    .put("asOrganization", "Example Net").put("asn", "64500").put("fraudScore", 40)
                    .put("isResidential", false).toString())
                "proxycheck.io" -> {
                    val ip = ex.requestURI.path.substringAfterLast('/')
                    ex.reply(200, JSONObject().put("status", "ok").put(ip, JSONObject().put("proxy", "yes")
                        .put("type", "VPN").put("risk", 66).put("provider", "Example Net")
                        .put("organisation", "Example Org")).toString())
                }
                "gitlab.com" -> ex.reply(200, "fl=1\nip=$exitIp\nloc=JP\n")
                else -> ex.reply(403, "Forbidden")
            }
        }
        tls.start()
        ipApi = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
            createContext("/json/") { ex ->
                // Without an address in the path it answers with the caller's own (direct) address.
                val ip = ex.requestURI.path.substringAfterLast('/').ifEmpty { directIp }
                asked += "ip-api.com/$ip"
                ex.reply(200, JSONObject().put("status", "success").put("country", "Japan").put("countryCode", "JP")
                    .put("regionName", "Tokyo").put("city", "Chiyoda").put("isp", "Example Net")
                    .put("org", "Example Org").put("as", "AS64500 Example Net").put("query", ip).toString())
            }
            start()
        }
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        box = Libcore.newSingBoxInstance(
            JSONObject().put("inbounds", JSONArray().put(
                JSONObject().put("type", "mixed").put("listen", "127.0.0.1").put("listen_port", DataStore.mixedPort)
            )).toString(), null
        ).apply { start() }
        DataStore.selectedProxy = 1L
        DataStore.currentProfile = 1L

        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun stop() {
        controller.close()
        DataStore.serviceState = BaseService.State.Idle
        LandingIpManager.clearCache(true)
        box.close()
        tls.stop(0)
        ipApi.stop(0)
    }

    @Test
    fun statsBarShowsTheExitIpAndItsSheetTheDetailsAndRiskReport() {
        DataStore.showLandingIp = true
        DataStore.landingIpDetailRiskMode = false
        activity.stateChanged(BaseService.State.Connected, null, null)
        val bar = activity.binding
        waitUntil { bar.statusIp.isShown && bar.statusIp.text.contains(exitIp) }
        assertEquals("🇯🇵 JP $exitIp", bar.statusIp.text.toString())
        assertTrue("my.ippure.com/v1/info" in asked)

        // A tap on the exit IP opens the details sheet: the address and its basic details.
        bar.statusIp.performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        fun text(id: Int) = sheet.findViewById<TextView>(id)!!.text.toString()
        assertEquals("🇯🇵 $exitIp", text(R.id.tv_ip_address))
        assertEquals("🇯🇵 Chiyoda, Tokyo, Japan", text(R.id.tv_basic_location))
        assertEquals("AS64500", text(R.id.tv_asn))
        // Its copy button, found by its word, copies the address with its details.
        sheet.window!!.decorView.withWord(activity.getString(R.string.action_copy)).performClick()
        assertTrue(activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.startsWith(exitIp))

        // The mode button switches to the risk report, fused from the local risk services.
        sheet.findViewById<View>(R.id.btn_toggle_mode)!!.performClick()
        waitUntil { LandingIpManager.getCachedRiskReport(exitIp) != null && text(R.id.tv_fraud_score_value) != "--" }
        val report = LandingIpManager.getCachedRiskReport(exitIp)!!
        assertTrue(asked.any { it.startsWith("proxycheck.io/v2/$exitIp") })
        assertEquals(report.score.toString(), text(R.id.tv_fraud_score_value))
        assertEquals(report.score, sheet.findViewById<RiskScoreGaugeView>(R.id.gauge_risk_score)!!.score)
        assertTrue(text(R.id.tv_risk_badge).isNotEmpty())
        assertTrue(DataStore.landingIpDetailRiskMode)
        sheet.dismiss()

        // The details icon, touched where it shows on the screen, opens the sheet again: the
        // "Disconnect" button beside it does not take the touch.
        val icon = bar.stats.btnIpDetail!!
        val at = IntArray(2).also { icon.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + icon.width / 2f, at[1] + icon.height / 2f, 0))
        }
        waitUntil { ShadowDialog.getLatestDialog() !== sheet && ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun diagnosticsTestPinnedServicesAndKeepThemOnTop() {
        activity.stateChanged(BaseService.State.Connected, null, null)
        DataStore.pinnedDiagnostics = emptyList()
        // Once the stats bar has looked the exit IP up, the page's exit IP bar shows it; a tap on it opens the details sheet.
        waitUntil { LandingIpManager.getCachedInfo(1L) != null }
        var page = activity.openPage(R.string.diagnostics_title)
        val summary = page.findViewById<TextView>(R.id.tv_overview_summary)!!
        assertTrue(summary.text.toString(), summary.text.startsWith(exitIp))
        summary.tap()
        waitUntil { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.findViewById<TextView>(R.id.tv_ip_address)?.text?.endsWith(exitIp) == true }
        ShadowDialog.getLatestDialog().dismiss()

        // Pin GitLab (its local trace answers) and Cloudflare (its local endpoint answers 403).
        page.findViewById<View>(R.id.btn_pinned_settings)!!.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val pickList = sheet.findViewById<RecyclerView>(R.id.recycler_pinned_platforms)!!
        for (name in listOf("GitLab", "Cloudflare")) {
            val position = (0 until pickList.adapter!!.itemCount).first { position ->
                rowTexts(pickList, position).contains(name)
            }
            rowAt(pickList, position).performClick()
        }
        sheet.findViewById<View>(R.id.btn_save_pinned)!!.performClick()
        assertEquals(listOf("cloudflare", "gitlab"), DataStore.pinnedDiagnostics)

        val list = page.findViewById<RecyclerView>(R.id.recycler_services)!!
        fun names() = (0 until list.adapter!!.itemCount).mapNotNull { p ->
            rowAt(list, p).findViewById<TextView>(R.id.tv_service_name)?.text?.toString()
        }
        waitUntil { "gitlab.com/cdn-cgi/trace" in asked && "api.cloudflare.com/cdn-cgi/trace" in asked && names().first() == "GitLab" }
        val gitlab = rowAt(list, 1)
        assertTrue(gitlab.findViewById<TextView>(R.id.tv_service_sub)!!.text.contains("JP"))
        val cloudflare = (0 until list.adapter!!.itemCount).map { rowAt(list, it) }
            .first { it.findViewById<TextView>(R.id.tv_service_name)?.text == "Cloudflare" }
        // Available and restricted carry different badges; the restricted one is not in the top group.
        assertTrue(names().indexOf("Cloudflare") > names().indexOf("GitLab"))
        assertTrue(gitlab.findViewById<TextView>(R.id.tv_service_badge)!!.text !=
            cloudflare.findViewById<TextView>(R.id.tv_service_badge)!!.text)

        // Back on the page later, the pinned services are tested on open and GitLab leads again.
        activity.openPage(R.string.menu_tools)
        asked.clear()
        page = activity.openPage(R.string.diagnostics_title)
        val again = page.findViewById<RecyclerView>(R.id.recycler_services)!!
        waitUntil {
            "gitlab.com/cdn-cgi/trace" in asked &&
                rowAt(again, 1).findViewById<TextView>(R.id.tv_service_name)?.text == "GitLab"
        }
    }

    @Test
    fun ipLookupShowsTheProxyExitAndOneCardPerAddressOfAName() {
        activity.stateChanged(BaseService.State.Connected, null, null)
        // The tools page lists the tool; its entry starts the lookup screen.
        val tools = activity.openPage(R.string.menu_tools)
        val title = activity.getString(R.string.toolbox_ip_lookup)
        waitUntil { rowWithText(tools, title) != null }
        rowWithText(tools, title)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(IpLookupActivity::class.java.name, intent.component!!.className)

        Robolectric.buildActivity(IpLookupActivity::class.java, intent).setup().use { lookup ->
            val screen = lookup.get()
            val binding = screen.binding
            // My network: the direct exit and the proxy exit, each from its local lookup server.
            waitUntil { texts(binding.mineContainer).any { it.contains(exitIp) } && !screen.directExitEntry.loading }
            assertEquals(directIp, screen.directExitEntry.ip)
            assertEquals(exitIp, screen.proxyExitEntry.ip)
            assertTrue(texts(binding.mineContainer).contains("Chiyoda, Tokyo, Japan"))

            // Its risk report, asked from the card.
            val proxyCard = binding.mineContainer.getChildAt(1) as ViewGroup
            buttonIn(proxyCard).performClick()
            waitUntil { screen.proxyExitEntry.riskChecked }
            val risk = screen.proxyExitEntry.risk!!
            assertTrue(texts(binding.mineContainer).any { it.contains(risk.score.toString()) })

            // A name with two addresses gives two cards, one per address.
            binding.queryInput.setText("two.lookup.test")
            binding.searchBtn.performClick()
            waitUntil { binding.resultsContainer.childCount == 2 && screen.currentResults.none { it.loading } }
            assertEquals(listOf("203.0.113.7", "198.51.100.9"), screen.currentResults.map { it.ip })
            assertTrue(texts(binding.resultsContainer).contains("198.51.100.9"))

            // A name that resolves to nothing shows the error.
            binding.queryInput.setText("no-such-name.invalid")
            binding.searchBtn.performClick()
            waitUntil { binding.errorCard.isShown }
            assertEquals(screen.getString(R.string.toolbox_ip_lookup_no_address, "no-such-name.invalid"),
                binding.errorText.text.toString())
        }
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun buttonIn(view: ViewGroup): View = (0 until view.childCount).map { view.getChildAt(it) }
        .firstNotNullOf { if (it is com.google.android.material.button.MaterialButton) it else (it as? ViewGroup)?.let(::buttonIn) }

    private fun rowWithText(view: View, text: String): View? = when {
        texts(view).contains(text) && view.hasOnClickListeners() -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowWithText(view.getChildAt(it), text) }
        else -> null
    }

    /** The row a list shows at [position], laid out the way the list would. */
    private fun rowAt(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        @Suppress("UNCHECKED_CAST")
        val holder = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
            .createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun rowTexts(list: RecyclerView, position: Int) = texts(rowAt(list, position))

    companion object {
        /**
         * One certificate for the whole class: the app's HTTP clients are built once per process
         * and keep the trust store they first read.
         */
        private val tlsContext by lazy {
            val hosts = listOf("my.ippure.com", "proxycheck.io", "gitlab.com", "api.cloudflare.com")
            val dir = java.nio.file.Files.createTempDirectory("exit-ip-tls").toFile().apply { deleteOnExit() }
            localTlsContext(dir, hosts)
        }
    }
}
