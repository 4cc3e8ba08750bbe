/*
 * Opens MainActivity on a fresh group holding one SOCKS profile named "first", then drives the
 * profile editors that the profiles page starts. Each editor is rebuilt from the intent the page
 * last started and filled in through its preferences' change listeners. It is then applied from
 * its menu, and edit waits until it finishes, so the saved profile can be read from the database
 * right away. Chain and balancer editors also go through BalancerNodeOrderActivity and
 * ProfileSelectActivity. The tests start these by hand from the recorded requests and hand back
 * their results, which carries the picked order into the saved bean.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.widget.CheckedTextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationHolder
import io.nekohasekai.sagernet.ui.profile.BalancerNodeOrderActivity
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import io.nekohasekai.sagernet.withWord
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

/** The profile editors, opened from the profiles page (new profile menu, a row's edit button). */
@RunWith(RobolectricTestRunner::class)
class ProfileEditorsTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: ConfigurationFragment
    /**
     * Set anew in every setup, so each test reads only the rows of its own group.
     */
    private var groupId = 0L

    @Before
    fun openProfilesPage() {
        // Declared unbindable so the main screen does not bind a service, since none runs here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        // The group is made the selected one before the activity starts, so the profiles page
        // opens on it.
        groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = "editors", userOrder = 1L))
        SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = 1L).putBean(SOCKSBean().apply {
            serverAddress = "10.0.0.1"; serverPort = 1080; name = "first"; initializeDefaultValues()
        }))
        DataStore.selectedGroup = groupId
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        // Waits until the group's list has loaded, at least the one profile added above.
        waitFor { fragment.currentGroupFragment?.adapter?.allConfigurationIdList?.isNotEmpty() == true }
    }

    @After
    fun closePage() = controller.pause().stop().destroy().let { }

    /**
     * Polls for up to 10 s, draining the main looper and sleeping 10 ms between tries so
     * background work can land; on expiry check throws IllegalStateException "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The editor the page started, running. */
    private fun startedEditor(): ProfileSettingsActivity<*> {
        // Pops the newest intent the main screen started and reads the editor class from its
        // component name, so one helper serves every profile type; that activity is then run for
        // real with the same intent.
        val intent: Intent = shadowOf(controller.get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<ProfileSettingsActivity<*>>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun ProfileSettingsActivity<*>.field(key: String): EditTextPreference {
        val prefs = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        return prefs.findPreference(key)!!
    }

    /** Types into the field's dialog as a user would, then applies the editor. */
    private fun ProfileSettingsActivity<*>.edit(vararg values: Pair<String, String>) {
        // callChangeListener runs the field's listener as a dialog's OK would, and the text is
        // stored only if it accepts; apply then saves, and isFinishing marks that the editor
        // closed.
        for ((key, value) in values) field(key).let { if (it.callChangeListener(value)) it.text = value }
        assertTrue(shadowOf(this).clickMenuItem(R.id.action_apply))
        waitFor { isFinishing }
    }

    private fun profiles() = SagerDatabase.proxyDao.getByGroup(groupId)

    @Test
    fun eachEditorCreatesAProfileAndEditingItReloadsTheSavedServer() {
        // Nine new-profile menu items, each paired with the type name its saved profile reports.
        val menus = listOf(
            R.id.action_new_vmess to "VMess", R.id.action_new_vless to "VLESS", R.id.action_new_trojan to "Trojan",
            R.id.action_new_http to "HTTP", R.id.action_new_socks to "SOCKS", R.id.action_new_shadowsocks to "Shadowsocks",
            R.id.action_new_hysteria to "Hysteria2", R.id.action_new_tuic to "TUIC", R.id.action_new_wireguard to "WireGuard",
        )
        for ((index, menu) in menus.withIndex()) {
            assertTrue(fragment.toolbar.menu.performIdentifierAction(menu.first, 0))
            // Address and port come from the index: for index 2 (Trojan) they are new-2.example
            // and 1002, and the port is later edited to 2002.
            startedEditor().edit("profileName" to menu.second, "serverAddress" to "new-${index}.example", "serverPort" to "${1000 + index}")
            // The newest profile is taken as the last row getByGroup returns.
            val created = profiles().last()
            assertEquals(menu.second, created.displayType())
            assertEquals("new-${index}.example:${1000 + index}", created.displayAddress())

            // The new row's edit button opens the same editor on the saved values.
            val list = fragment.currentGroupFragment!!.configurationListView
            waitFor { fragment.currentGroupFragment!!.adapter!!.configurationIdList.contains(created.id) }
            // A tall layout makes rows bind as child views, so findViewHolderForAdapterPosition
            // finds the new row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            val position = fragment.currentGroupFragment!!.adapter!!.configurationIdList.indexOf(created.id)
            val holder = list.findViewHolderForAdapterPosition(position) as ConfigurationHolder
            // withWord finds the view in the row carrying the edit label.
            holder.itemView.withWord(list.context.getString(R.string.edit)).performClick()
            val editor = startedEditor()
            assertEquals("new-${index}.example", editor.field("serverAddress").text)
            assertEquals("${1000 + index}", editor.field("serverPort").text)
            editor.edit("serverPort" to "${2000 + index}")
            val saved = SagerDatabase.proxyDao.getById(created.id)!!
            assertEquals("new-${index}.example:${2000 + index}", saved.displayAddress())
            // The name typed as profileName stays the saved display name after the port edit.
            assertEquals(menu.second, saved.displayName())
        }
        // Row 0 is the setup's "first"; rows 1 and 2 are the VMess and VLESS profiles, both stored
        // as VMessBean and told apart only by isVLESS.
        assertTrue((profiles()[1].requireBean() as VMessBean).let { !it.isVLESS })
        assertTrue((profiles()[2].requireBean() as VMessBean).isVLESS)
    }

    @Test
    fun anEmptyServerOrABadPortIsRefused() {
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_socks, 0))
        val editor = startedEditor()
        // Text is set directly, skipping the change listener, so the rejection comes from apply: a
        // blank address shows profile_server_empty, and port 70000, above 65535, shows
        // profile_port_invalid.
        editor.field("serverAddress").text = " "
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_apply))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(editor.window.decorView).contains(editor.getString(R.string.profile_server_empty)))
        editor.field("serverAddress").text = "10.0.0.9"
        editor.field("serverPort").text = "70000"
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_apply))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(editor.window.decorView).contains(editor.getString(R.string.profile_port_invalid)))
        // Only the setup's profile is left, so neither attempt saved anything.
        assertEquals(1, profiles().size)
    }

    /**
     * Each row is stored with the given ping, which the latency sort in the balancer test reads.
     */
    private fun addSocks(name: String, ping: Int): Long = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(groupId = groupId, userOrder = profiles().size + 1L, status = 1, ping = ping).putBean(SOCKSBean().apply {
            serverAddress = "10.0.1.$ping"; serverPort = 1080; this.name = name; initializeDefaultValues()
        })
    )

    /** Starts the activity [from] asked a result of, and hands its result back when [use] is done. */
    private fun <A : Activity> result(from: Activity, type: Class<A>, use: (A) -> Unit) {
        // The request's component must be the expected class. That activity runs with the
        // request's intent, use acts in it, and its result code and intent are delivered back to
        // from as if the system returned them.
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(type.name, request.intent.component!!.className)
        val activity = Robolectric.buildActivity(type, request.intent).setup().get()
        use(activity)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(from).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** In the node order screen: add nodes, ticking [names] in the picker in that order. */
    private fun BalancerNodeOrderActivity.pick(vararg names: String) {
        assertTrue(shadowOf(this).clickMenuItem(R.id.action_add_nodes))
        result(this, ProfileSelectActivity::class.java) { picker ->
            val list = picker.findViewById<ViewGroup>(R.id.fragment_holder)!!.getChildAt(0) as RecyclerView
            // measure(0, 0) is unspecified on both axes; the tall layout then creates a child for
            // every row.
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            val rows = (0 until list.childCount).map { list.getChildAt(it) as CheckedTextView }
            // Rows are ticked in the order given; first throws if no row has that text.
            for (name in names) rows.first { it.text == name }.performClick()
            picker.findViewById<View>(R.id.btn_confirm)!!.performClick()
        }
        // Waits until the order list holds exactly as many nodes as were ticked.
        waitFor { findViewById<RecyclerView>(R.id.recycler_node_order)!!.adapter!!.itemCount == names.size }
    }

    private fun ProfileSettingsActivity<*>.openNodes(use: (BalancerNodeOrderActivity) -> Unit) {
        val prefs = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // The proxyNodes preference opens the node order screen for a result.
        prefs.findPreference<Preference>("proxyNodes")!!.performClick()
        result(this, BalancerNodeOrderActivity::class.java, use)
    }

    private fun ProfileSettingsActivity<*>.nodesSummary(): String {
        val prefs = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        return prefs.findPreference<Preference>("proxyNodes")!!.summary.toString()
    }

    @Test
    fun aChainOfTwoKeepsTheOrderItsNodesWerePicked() {
        // "second" is added with ping 300; "first" is the setup's profile.
        val second = addSocks("second", 300)
        val first = profiles().first().id
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_chain, 0))
        val editor = startedEditor()
        editor.openNodes { it.pick("second", "first") }
        // The summary joins names with " → " in pick order, not in database order.
        assertEquals("second → first", editor.nodesSummary())
        editor.edit("profileName" to "via second")
        val chain = profiles().last()
        // The chain saves profile ids in that same picked order.
        assertEquals(listOf(second, first), (chain.requireBean() as ChainBean).proxies)
        assertEquals("via second", chain.displayName())
    }

    @Test
    fun aBalancerOfThreeSavesTheOrderTheNodeOrderScreenReturns() {
        addSocks("slow", 400)
        addSocks("fast", 20)
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_balancer, 0))
        val editor = startedEditor()
        editor.openNodes { order ->
            assertTrue(order.getString(R.string.balancer_node_order_hint) in texts(order.window.decorView, shownOnly = true))
            order.pick("slow", "first", "fast")
            // The first profile is untested; sorting puts the tested ones first, fastest first.
            assertTrue(shadowOf(order).clickMenuItem(R.id.action_sort_by_latency))
        }
        // After sorting, fast (20) precedes slow (400) and the untested first comes last.
        assertEquals("fast → slow → first", editor.nodesSummary())
        editor.edit("profileName" to "three")
        val saved = profiles().last().requireBean() as BalancerBean
        assertEquals(listOf("fast", "slow", "first"), saved.proxies.map { SagerDatabase.proxyDao.getById(it)!!.displayName() })

        // An empty balancer is refused.
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_balancer, 0))
        val empty = startedEditor()
        // Applying a balancer with no nodes must show profile_nodes_required.
        assertTrue(shadowOf(empty).clickMenuItem(R.id.action_apply))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(empty.window.decorView).contains(empty.getString(R.string.profile_nodes_required)))
    }
}
