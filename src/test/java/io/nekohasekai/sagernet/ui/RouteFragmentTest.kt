/*
 * Drives the route page and its editors under Robolectric, then checks what reaches SagerDatabase,
 * DataStore, files under the app's files directory and the generated engine config. Rules are made
 * through RouteSettingsActivity with editRule, which opens the editor from an intent, fills
 * preferences with set and presses apply. Each test then waits for that editor to finish before
 * reading rules. serve lazily starts one HttpServer per test instance and adds a context per path,
 * and close stops it afterwards. layOut measures lists at 1080x1920, so RecyclerView holders exist
 * to read or click.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.route.RuleSets
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.ui.route.RuleSetAutoUpdateDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.io.File
import java.net.InetSocketAddress

/** The route page: rules and their editor, smart rules, rule sets and assets. */
@RunWith(RobolectricTestRunner::class)
class RouteFragmentTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: RouteFragment
    private var server: HttpServer? = null
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearRules() {
        // No service is declared yet; Robolectric would otherwise bind it with a null binder.
        shadowOf(app).declareActionUnbindable(Action.SERVICE)
        // Clears all rules, so the user orders and list positions the tests assert start from an
        // empty table.
        SagerDatabase.rulesDao.reset()
    }

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // The server exists only if a test called serve.
        server?.stop(0)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls for up to 10 s, running pending main-looper tasks and sleeping 10 ms between
        // checks; it fails with the given text on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The program's start, then the route page from the drawer. */
    private fun openPage(): RouteFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Navigation goes through the drawer item; the looper idle lets the fragment transaction
        // commit before the holder is read.
        controller.get().drawerMenuItems.requireViewById<View>(R.id.nav_route).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as RouteFragment
        return fragment
    }

    private fun shownRules() = fragment.ruleAdapter.ruleList.map { it.displayName() }

    private fun layOut(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /**
     * Lays the list out first, because findViewHolderForAdapterPosition returns null for unbound
     * rows and the cast would then throw.
     */
    private fun holder(position: Int): RouteFragment.RuleHolder {
        layOut(fragment.binding.routeList)
        return fragment.binding.routeList.findViewHolderForAdapterPosition(position) as RouteFragment.RuleHolder
    }

    /** Opens the editor the way [intent] asks, lets [edit] fill it, and applies it. */
    private fun editRule(intent: Intent, edit: RouteSettingsActivity.RouteSettingsFragment.() -> Unit): RouteSettingsActivity {
        val editor = Robolectric.buildActivity(RouteSettingsActivity::class.java, intent).setup().get()
        // The settings fragment can attach after setup() returns, so its presence is awaited
        // before edit runs on it.
        waitFor("the editor") { editor.supportFragmentManager.findFragmentById(R.id.settings) != null }
        (editor.supportFragmentManager.findFragmentById(R.id.settings) as RouteSettingsActivity.RouteSettingsFragment).edit()
        // Apply may save at once or show a prompt; callers wait for isFinishing or for a dialog.
        assertTrue(editor.requireViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_apply, 0))
        return editor
    }

    private fun RouteSettingsActivity.RouteSettingsFragment.set(key: String, value: String) {
        // A key with no preference, or a preference of any other type, falls through the when and
        // is silently left unchanged.
        when (val pref = findPreference<androidx.preference.Preference>(key)) {
            is EditTextPreference -> pref.text = value
            is ListPreference -> pref.value = value
        }
    }

    @Test
    fun rulesAddedReorderedAndDisabledAreKeptAfterARestart() {
        openPage()
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_route, 0))
        // Captures the intent that the add action started, so the editor opens exactly as the page
        // would open it.
        val add = shadowOf(controller.get()).nextStartedActivity
        val first = editRule(add) { set("routeName", "sites"); set("routeDomain", "domain:example.com") }
        waitFor("the domain rule") { first.isFinishing }
        val second = editRule(Intent(app, RouteSettingsActivity::class.java)) {
            set("routeName", "lan"); set("routeIP", "10.0.0.0/8"); set("routeOutbound", "-1")
        }
        waitFor("the IP rule") { second.isFinishing }
        // Pause and resume, then wait for both rules to appear, since the editors write them
        // outside the page.
        controller.pause().resume()
        waitFor("both rules listed") { shownRules() == listOf("sites", "lan") }

        // A drag of the IP rule above the domain rule, then its switch turned off.
        fragment.ruleAdapter.move(1, 0)
        assertEquals(listOf("lan", "sites"), shownRules())
        holder(0).binding.enable.performClick()
        waitFor("both changes stored") {
            // allRules order reflects the stored userOrder, so this checks both the new order and
            // the switched-off rule.
            SagerDatabase.rulesDao.allRules().map { it.name to it.enabled } == listOf("lan" to false, "sites" to true)
        }

        // The app starts again: the page shows the stored order and switches.
        controller.pause().stop().destroy()
        openPage()
        waitFor("the rules read again") { shownRules() == listOf("lan", "sites") }
        assertFalse(holder(0).binding.enable.isChecked)
        assertTrue(holder(1).binding.enable.isChecked)
        assertEquals(fragment.getString(R.string.route_bypass), holder(0).binding.routeOutbound.text.toString())
    }

    @Test
    fun theEngineConfigCarriesTheEnabledRulesInOrder() {
        // The disabled rule must be left out, which is why three rules are expected, not four.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "off", userOrder = 1, enabled = false, domains = "full:off.example"))
        // Worked example: a bare domain becomes domain_suffix, a keyword: prefix becomes
        // domain_keyword, and outbound -2 maps to block.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "ads", userOrder = 2, enabled = true, domains = "ads.example\nkeyword:track", outbound = -2))
        // geoip:private becomes ip_is_private, and "80,1000:2000" splits into port [80] and
        // port_range ["1000:2000"]; outbound -1 maps to direct.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "lan", userOrder = 3, enabled = true, ip = "geoip:private\n10.0.0.0/8", port = "80,1000:2000", outbound = -1))
        // A rule set URL is referred to by its file name without .srs, here my-set, and is
        // declared as a remote rule set. The rule sets no outbound and is expected to use the
        // route's final outbound.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "apps", userOrder = 4, enabled = true, packages = setOf("com.example.app"), ruleset = "http://127.0.0.1:1/sets/my-set.srs"))
        // buildConfig takes a profile, so a SOCKS one is stored just to generate a config.
        val id = SagerDatabase.proxyDao.addProxy(ProxyEntity().putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = 1080; initializeDefaultValues()
        }))
        val route = JSONObject(buildConfig(SagerDatabase.proxyDao.getById(id)!!).config).getJSONObject("route")
        val rules = route.getJSONArray("rules")
        assertEquals(3, rules.length())
        assertEquals("""{"domain_suffix":["ads.example"],"domain_keyword":["track"],"outbound":"block"}""",
            sorted(rules.getJSONObject(0)))
        assertEquals("""{"ip_is_private":true,"ip_cidr":["10.0.0.0/8"],"port":[80],"port_range":["1000:2000"],"outbound":"direct"}""",
            sorted(rules.getJSONObject(1)))
        assertEquals("""{"rule_set":["my-set"],"package_name":["com.example.app"],"outbound":"${route.getString("final")}"}""",
            sorted(rules.getJSONObject(2)))
        assertEquals("remote", route.getJSONArray("rule_set").getJSONObject(0).getString("type"))
    }

    /**
     * Strings are quoted and other values printed bare, so 80 and true appear as in JSON.
     */
    private fun quoted(value: Any) = if (value is String) "\"$value\"" else value.toString()

    /** The rule's keys in the order the test names them, so the assertion reads as the rule. */
    private fun sorted(json: JSONObject): String {
        val order = listOf("domain", "domain_suffix", "domain_keyword", "ip_is_private", "ip_cidr", "port", "port_range", "rule_set", "package_name", "outbound")
        // Any key outside this list is dropped, so the comparison ignores extra keys the config
        // may carry.
        return order.filter { json.has(it) }.joinToString(",", "{", "}") { "\"$it\":" + json.get(it).let { v -> if (v is JSONArray) (0 until v.length()).joinToString(",", "[", "]") { i -> quoted(v.get(i)) } else quoted(v) } }
    }

    @Test
    fun aRuleFromAConnectionHoldsItsDomainIpOrApp() {
        // The domain extra is stored with a full: prefix, while ip and pkg are stored as given;
        // fields not supplied stay empty.
        val fromDomain = editRule(Intent(app, RouteSettingsActivity::class.java).putExtra("domain", "video.example.org")) {}
        waitFor("the domain rule") { fromDomain.isFinishing }
        val fromIp = editRule(Intent(app, RouteSettingsActivity::class.java).putExtra("ip", "203.0.113.7")) {}
        waitFor("the IP rule") { fromIp.isFinishing }
        val fromApp = editRule(Intent(app, RouteSettingsActivity::class.java).putExtra("pkg", "com.example.chat")) {}
        waitFor("the app rule") { fromApp.isFinishing }
        val rules = SagerDatabase.rulesDao.allRules()
        assertEquals(listOf("full:video.example.org", "", ""), rules.map { it.domains })
        assertEquals(listOf("", "203.0.113.7", ""), rules.map { it.ip })
        assertEquals(listOf(emptySet(), emptySet(), setOf("com.example.chat")), rules.map { it.packages })
        // After the reset, each applied rule takes the next order: 1, 2, 3.
        assertEquals(listOf(1L, 2L, 3L), rules.map { it.userOrder })
    }

    @Test
    fun anEmptyRuleAsksBeforeItIsSaved() {
        val editor = editRule(Intent(app, RouteSettingsActivity::class.java)) { set("routeName", "nothing") }
        waitFor("the prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The prompt must show the rr_empty text among the dialog's texts.
        assertEquals(editor.getString(R.string.rr_empty), texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it == editor.getString(R.string.rr_empty) })
        // Nothing is saved while the prompt is open; only the positive button saves the empty
        // rule.
        assertTrue(SagerDatabase.rulesDao.allRules().isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the rule saved anyway") { editor.isFinishing }
        assertEquals(listOf("nothing"), SagerDatabase.rulesDao.allRules().map { it.name })
    }

    @Test
    fun smartRulesForACountryReplaceTheRulesInTheirOrder() {
        // This existing rule must disappear, since the smart rules replace the whole list.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "old", userOrder = 1, enabled = true, domains = "old.example"))
        val packages = shadowOf(app.packageManager)
        // Installs two apps, so the app-based smart rules have packages to match.
        for (name in listOf("com.google.android.youtube", "com.zing.zalo")) {
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = name } })
        }
        File(app.getExternalFilesDir(null) ?: app.filesDir, "geoip.db").writeText("")
        openPage()
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_reset_route, 0))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(1) // Vietnam
        waitFor("the smart rules") { shownRules().firstOrNull() == "Smart-GooglePlay" }
        assertEquals(
            listOf("Smart-GooglePlay", "Smart-Foreign-Apps", "Smart-Domestic-Apps-vn", "Smart-Domestic-Domains-vn", "Smart-Domestic-IP-vn"),
            shownRules(),
        )
        val rules = SagerDatabase.rulesDao.allRules()
        // Each app rule is expected to hold just the installed package it applies to.
        assertEquals(listOf(setOf("com.google.android.youtube"), setOf("com.zing.zalo")), rules.subList(1, 3).map { it.packages })
        // The first two rules use outbound 0 and the three domestic rules use -1, the value shown
        // earlier as bypass.
        assertEquals(listOf(0L, 0L, -1L, -1L, -1L), rules.map { it.outbound })
        assertTrue("domain:vn" in rules[3].domains.lines())
        assertEquals("geoip:vn", rules[4].ip)
    }

    private fun serve(path: String, body: ByteArray?): String {
        // createContext throws for a path already registered, so each path may be served once per
        // test; a null body answers 404.
        val http = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start(); server = it }
        http.createContext(path) { exchange ->
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        return "http://127.0.0.1:${http.address.port}$path"
    }

    @Test
    fun ruleSetsTheRulesUseAreDownloadedAndMarkedCurrent() {
        val content = byteArrayOf(1, 2, 3, 4)
        val good = serve("/sets/streaming.srs", content)
        val missing = serve("/sets/missing.srs", null)
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "sets", userOrder = 1, enabled = true, ruleset = good))
        // Reset to 0 so that any positive value below signals that the update finished.
        DataStore.rulesLastUpdated = 0L
        openPage()
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_update_rule_sets, 0))
        // The downloaded set is stored under srs/ with the URL's file name.
        val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "srs/streaming.srs")
        waitFor("the rule set in place") { DataStore.rulesLastUpdated > 0L }
        assertTrue(content.contentEquals(file.readBytes()))
        assertEquals(file, RuleSets.localFile(app, good))

        // The picker lists the picked entry as downloaded and hands back what is picked.
        val picker = Robolectric.buildActivity(RuleSetPickerActivity::class.java, RuleSetPickerActivity.intent(app, good)).setup().get()
        picker.binding.ruleSetTabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        layOut(picker.binding.list)
        assertTrue(texts(picker.binding.list).contains(picker.getString(R.string.rule_set_downloaded, good)))
        // The search text is the missing URL, so the first entry on that tab can be picked even
        // though it was never downloaded.
        picker.binding.search.setText(missing)
        picker.binding.ruleSetTabs.getTabAt(0)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        layOut(picker.binding.list)
        (picker.binding.list.findViewHolderForAdapterPosition(0) as RuleSetPickerActivity.EntryHolder).binding.root.performClick()
        picker.binding.toolbar.menu.performIdentifierAction(R.id.action_done, 0)
        // Picked URLs come back newline-joined, in the order they were picked.
        assertEquals("$good\n$missing", shadowOf(picker).resultIntent.getStringExtra(RuleSetPickerActivity.EXTRA_RULE_SETS))
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // A rule set the server does not have is reported and leaves the time of the last update.
        SagerDatabase.rulesDao.createRule(RuleEntity(name = "gone", userOrder = 2, enabled = true, ruleset = missing))
        val before = DataStore.rulesLastUpdated
        // updateUsed returns the count of sets updated and a message per failure, named by the
        // set's file name without .srs.
        val (ok, failures) = RuleSets.updateUsed()
        assertEquals(1, ok)
        assertEquals(listOf("missing: HTTP 404 Not Found"), failures)
        // A failed set leaves the last-update time unchanged, and its file is not created.
        assertEquals(before, DataStore.rulesLastUpdated)
        assertFalse(File(file.parentFile, "missing.srs").exists())
    }

    @Test
    fun autoUpdateIntervalIsPickedAndFallsDueAfterIt() {
        val activity = Robolectric.buildActivity(AssetsActivity::class.java).setup().get()
        RuleSetAutoUpdateDialog.show(activity)
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(3)
        // The fourth list item is expected to store 1h.
        assertEquals("1h", DataStore.rulesUpdateInterval)
        assertEquals(activity.getString(R.string.rule_set_auto_update_every_hours, 1L), RuleSets.formatUpdateInterval(activity, "1h"))

        // A bare number is read as minutes and upper case is lowered; an empty value gives "0" and
        // unreadable text gives null.
        assertEquals(listOf("15m", "2h", "0", "0", null), listOf("15", "2H", "", "0", "soon").map { RuleSets.normalizeUpdateInterval(it) })
        DataStore.rulesLastUpdated = 1_000_000L
        assertFalse(RuleSets.isUpdateDue(1_000_000L + 3_599_999L))
        // With an interval of 1 h, an update falls due exactly 3600000 ms after the last one, and
        // not a millisecond earlier.
        assertTrue(RuleSets.isUpdateDue(1_000_000L + 3_600_000L))
        DataStore.rulesUpdateInterval = "0"
        // "0" turns updates off, so none is due even at the largest time.
        assertFalse(RuleSets.isUpdateDue(Long.MAX_VALUE))
    }

    @Test
    fun assetsUpdateFromTheirUrlAndAnAlternativeCanBeSetActive() {
        val dir = app.getExternalFilesDir(null) ?: app.filesDir
        File(dir, "geoip.db").writeText("old")
        File(dir, "geoip-alt.db").writeText("alternative")
        // Only geoip.db gets an update URL, which is why geosite.db's update button is disabled.
        DataStore.rulesGeoipUrl = serve("/geoip.db", "fresh".toByteArray())
        val activity = Robolectric.buildActivity(AssetsActivity::class.java).setup().get()
        val list = activity.binding.recyclerView
        fun row(position: Int) = layOut(list).let { list.findViewHolderForAdapterPosition(position) as AssetsActivity.AssetHolder }
        // Known assets come first, even geosite.db, which has no file here; the alternative
        // follows them.
        assertEquals(listOf("geoip.db", "geosite.db", "geoip-alt.db"), (0..2).map { row(it).binding.assetName.text.toString() })
        assertEquals(View.VISIBLE, row(0).binding.assetActiveBadge.visibility)
        assertFalse(row(1).binding.rulesUpdate.isEnabled) // no URL set for geosite.db

        row(0).binding.rulesUpdate.performClick()
        waitFor("the update") { File(dir, "geoip.db").readText() == "fresh" }
        // The download goes through a .tmp file, which must be gone once geoip.db holds the new
        // content.
        assertFalse(File(dir, "geoip.db.tmp").exists())

        row(2).binding.btnSetActive.performClick()
        // Making the alternative active copies its content into geoip.db.
        waitFor("the alternative in use") { File(dir, "geoip.db").readText() == "alternative" }
        // A file that is not one of the listed assets has no active counterpart and yields null.
        assertNull(AssetsActivity.activeFileOf(File(dir, "other.db")))
    }
}
