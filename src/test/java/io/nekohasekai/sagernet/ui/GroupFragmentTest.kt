/*
 * Drives MainActivity's groups page under Robolectric against an HttpServer on a loopback port.
 * The server sends the current `served` list as a base64 subscription body with a
 * subscription-userinfo header, or a 404 when the list is null. Each test either seeds groups and
 * profiles straight into SagerDatabase through group() or creates them through
 * GroupSettingsActivity. It then acts on rows reached through row() and polls with waitFor(),
 * since imports, updates and row figures finish on background work. setUp() registers the handler
 * before any update can run, and close() tears down the activity, if one was built, and the
 * server.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.getSystemService
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.databinding.LayoutGroupItemBinding
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.withWord
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowPopupMenu
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The groups page and subscriptions: add, update from a local server, edit, delete, the info card. */
@RunWith(RobolectricTestRunner::class)
class GroupFragmentTest {

    /**
     * Each link parses to a single SOCKS5 profile whose display name is the fragment after '#',
     * which the tests compare through names().
     */
    private val tokyo = "socks5://10.0.0.1:1080#tokyo"
    private val osaka = "socks5://10.0.0.2:1080#osaka"
    private val paris = "socks5://10.0.0.3:1080#paris"
    private val berlin = "socks5://10.0.0.4:1080#berlin"
    /** A profile whose name tells the traffic left (50 GB). */
    private val fiftyGigabytesLeft = "socks5://10.0.0.9:1080#%E5%89%A9%E4%BD%99%E6%B5%81%E9%87%8F%EF%BC%9A50%20GB"

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: GroupFragment
    /**
     * Port 0 takes a free ephemeral port that url reads back; JUnit builds a new instance per
     * test, so each test gets its own started server.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    @Volatile private var served: List<String>? = listOf(tokyo, osaka, paris)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The path must match the context registered in setUp().
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/sub"

    @Before
    fun setUp() {
        // No service is declared yet; Robolectric would otherwise bind it with a null binder.
        shadowOf(app).declareActionUnbindable(Action.SERVICE)
        // The handler reads `served` once per request, so one response never mixes two lists.
        server.createContext("/sub") { exchange ->
            val links = served
            // A length of -1 sends the 404 with no body.
            if (links == null) exchange.sendResponseHeaders(404, -1) else {
                // Three links give a body of the base64 of "tokyo-link\nosaka-link\nparis-link",
                // with no trailing newline.
                val body = Base64.getEncoder().encode(links.joinToString("\n").toByteArray())
                // These figures drive the expected totals: used is 1024 + 2048 = 3072 bytes, and
                // remaining is 10240 − 3072 = 7168.
                exchange.responseHeaders.add("subscription-userinfo", "upload=1024; download=2048; total=10240; expire=2000000000")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
    }

    @After
    fun close() {
        // Skipped when a test failed before any activity was built.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop(0)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each pass so posted UI work runs, then
     * sleeps 10 ms to let background threads progress.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The groups page from the drawer. */
    private fun openPage(): GroupFragment {
        // Reuses a running activity so a test can seed state, start, then switch pages.
        if (!::controller.isInitialized) start()
        controller.get().drawerMenuItems.requireViewById<View>(R.id.nav_group).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as GroupFragment
        return fragment
    }

    /**
     * Waits for the adapter's list to hold the group, then lays the RecyclerView out at 1080×1920
     * so its holders are bound before the lookup by adapter position.
     */
    private fun row(groupId: Long): GroupFragment.GroupHolder {
        val list = fragment.binding.groupList
        waitFor("the group's row") { fragment.groupAdapter.groupList.any { it.id == groupId } }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(fragment.groupAdapter.groupList.indexOfFirst { it.id == groupId }) as GroupFragment.GroupHolder
    }

    private fun names(groupId: Long) = SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() }

    /**
     * Builds the editor from the intent the page tried to start, then idles so its fields are
     * filled before the test reads them.
     */
    private fun settings(intent: Intent) = Robolectric.buildActivity(GroupSettingsActivity::class.java, intent).setup().get().also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun GroupSettingsActivity.apply() {
        // performIdentifierAction returns false when no item handles the apply action, which fails
        // the test.
        assertTrue(requireViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_apply, 0))
    }

    /**
     * Appends the group after all existing ones by userOrder; a subscription makes it
     * SUBSCRIPTION, otherwise BASIC. Profiles keep the links' order starting at 1, and each link
     * must parse to exactly one bean.
     */
    private fun group(name: String, vararg links: String, subscription: SubscriptionBean? = null): Long {
        val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(
            name = name, userOrder = SagerDatabase.groupDao.allGroups().size + 1L, subscription = subscription,
            type = if (subscription != null) GroupType.SUBSCRIPTION else GroupType.BASIC,
        ))
        links.forEachIndexed { index, link ->
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = index + 1L).putBean(RawUpdater.parseRaw(link)!!.single()))
        }
        return groupId
    }

    @Test
    fun aSubscriptionGroupImportsItsProfilesAndAnUpdateReplacesThem() {
        openPage()
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_new_group, 0))
        val editor = settings(shadowOf(controller.get()).nextStartedActivity)
        editor.binding.groupName.setText("travel")
        editor.binding.groupSubscriptionLink.setText(url)
        editor.apply()
        // Waiting for lastUpdated as well as the count makes sure the header figures were stored
        // along with the profiles.
        waitFor("the subscription's three profiles") {
            SagerDatabase.groupDao.allGroups().singleOrNull { it.name == "travel" }
                ?.let { names(it.id).size == 3 && it.subscription?.lastUpdated != null } == true
        }
        val group = SagerDatabase.groupDao.allGroups().single { it.name == "travel" }
        assertEquals(listOf("tokyo", "osaka", "paris"), names(group.id))
        assertEquals(3072L, group.subscription!!.bytesUsed)
        assertEquals(7168L, group.subscription!!.bytesRemaining)
        assertEquals(2000000000, group.subscription!!.expiryDate)
        assertTrue(group.subscription!!.lastUpdated!! > 0)

        // Expected row text: the formatted 3072 bytes used against the 10240 total.
        val traffic = fragment.getString(R.string.subscription_traffic, Formatter.formatFileSize(app, 3072), Formatter.formatFileSize(app, 10240))
        waitFor("the row's figures") {
            row(group.id).binding.groupTraffic.text.toString() == traffic &&
                row(group.id).binding.groupStatus.text.endsWith(" · " + fragment.getString(R.string.group_status_proxies, 3L))
        }

        // The list changes: osaka stays (the same profile), the others are replaced.
        val osakaId = SagerDatabase.proxyDao.getByGroup(group.id)[1].id
        // osaka was second in the old list and is first in the new one, so the assertion below
        // shows the update kept that profile's row id instead of inserting a new one.
        served = listOf(osaka, berlin)
        row(group.id).binding.groupUpdate.performClick()
        waitFor("the new list") { names(group.id) == listOf("osaka", "berlin") }
        assertEquals(osakaId, SagerDatabase.proxyDao.getByGroup(group.id)[0].id)
        waitFor("the new count") { row(group.id).binding.groupStatus.text.endsWith(fragment.getString(R.string.group_status_proxies, 2L)) }
    }

    @Test
    fun aSubscriptionAnswering404ShowsTheError() {
        // With `served` null every request gets a 404, so the update must fail.
        served = null
        val groupId = group("gone", tokyo, subscription = SubscriptionBean().apply { link = url })
        openPage()
        row(groupId).binding.groupUpdate.performClick()
        // The message holds the group name and the HTTP status line.
        val error = fragment.getString(R.string.group_update_failed, "gone", "HTTP 404 Not Found")
        waitFor("the error") { error in texts(controller.get().window.decorView) }
        // A failed update leaves the group's existing profiles untouched.
        assertEquals(listOf("tokyo"), names(groupId))
    }

    @Test
    fun aGroupIsEditedItsLinksCopiedAndItIsDeleted() {
        val groupId = group("mine", tokyo, osaka)
        openPage()
        // Buttons are found by their visible word, not by id.
        row(groupId).binding.root.withWord(app.getString(R.string.edit)).performClick()
        val editor = settings(shadowOf(controller.get()).nextStartedActivity)
        assertEquals("mine", editor.binding.groupName.text.toString())
        editor.binding.groupName.setText("renamed")
        editor.apply()
        waitFor("the new name on the row") { row(groupId).binding.groupName.text.toString() == "renamed" }
        // Editing only the name keeps the group BASIC.
        assertEquals(GroupType.BASIC, SagerDatabase.groupDao.getById(groupId)!!.type)

        row(groupId).binding.root.withWord(app.getString(R.string.group_options)).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_copy_links, 0)
        val clipboard = app.getSystemService<ClipboardManager>()!!
        // The clipboard must hold each profile's standard link, one per line, in the DAO's order
        // for the group.
        val links = SagerDatabase.proxyDao.getByGroup(groupId).joinToString("\n") { it.toStdLink(true) }
        waitFor("the links copied") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == links }

        row(groupId).binding.root.withWord(app.getString(R.string.group_options)).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the group gone") { fragment.groupAdapter.groupList.none { it.id == groupId } }
        assertNull(SagerDatabase.groupDao.getById(groupId))
        // Deleting the group also removed its profiles from the database.
        assertTrue(names(groupId).isEmpty())
    }

    @Test
    fun subscriptionLinksLeadToANewSubscriptionGroup() {
        // A link on the clipboard of the profiles page opens a new group with it.
        DataStore.selectedGroup = group("mine", tokyo)
        // Starting after selectedGroup is set makes the profiles page open on that group.
        start()
        val profiles = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        app.getSystemService<ClipboardManager>()!!.setPrimaryClip(ClipData.newPlainText(null, url))
        assertTrue(profiles.toolbar.menu.performIdentifierAction(R.id.action_import_clipboard, 0))
        // The editor is started from the application, so the test polls the application's queue of
        // started activities.
        waitFor("the group editor") { shadowOf(app).peekNextStartedActivity() != null }
        val editor = settings(shadowOf(app).nextStartedActivity)
        assertEquals(url, editor.binding.groupSubscriptionLink.text.toString())

        // The app opened with an sn:// link asks first, then adds and updates the group on the groups page.
        controller.pause().stop().destroy()
        // The subscription URL is encoded so its own ':' and '/' survive as one query parameter.
        val link = Uri.parse("sn://subscription?url=" + Uri.encode(url) + "&name=shared")
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        // Nothing is added until the confirmation dialog is answered.
        waitFor("the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) is GroupFragment)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the shared group's profiles") {
            SagerDatabase.groupDao.allGroups().singleOrNull { it.name == "shared" }?.let { names(it.id).size == 3 } == true
        }
    }

    @Test
    fun theInfoCardAndTheRowShowTrafficAndExpiry() {
        val withFigures = group("provider", tokyo, subscription = SubscriptionBean().apply {
            link = url
            subscriptionUserinfo = "upload=1024; download=2048; total=10240; expire=2000000000"
        })
        DataStore.selectedGroup = withFigures
        start()
        val page = (controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment)
        waitFor("the card") { page.currentGroupFragment?.view?.let { page.currentGroupFragment!!.binding.cardSubscriptionInfo.isShown } == true }
        val card = page.currentGroupFragment!!.binding
        assertEquals("provider", card.tvSubscriptionTitle.text.toString())
        assertEquals(page.getString(R.string.subscription_traffic, Formatter.formatFileSize(app, 3072), Formatter.formatFileSize(app, 10240)),
            card.tvTrafficStat.text.toString())
        // Only a substring of the formatted expiry is checked, so the row's date format can
        // change.
        assertTrue(card.tvExpireDate.text.contains("2033"))

        // Without figures from the provider, the row reads them from the profile names.
        val fromNames = group("names", fiftyGigabytesLeft, subscription = SubscriptionBean().apply { link = url })
        openPage()
        waitFor("the traffic from the names") {
            // Without a subscription-userinfo header, the figure shown is the one carried in the
            // profile's name.
            row(fromNames).binding.groupTraffic.text.toString() == fragment.getString(R.string.subscription_traffic_remaining, "50 GB")
        }
    }

    @Test
    fun leavingThePageBeforeItsRowsAreFilledLeavesTheAppRunning() {
        val fromNames = group("names", fiftyGigabytesLeft, subscription = SubscriptionBean().apply { link = url })
        val basic = group("mine", tokyo)
        openPage()
        val count = app.getString(R.string.group_status_proxies, 1L)
        // Filled means the subscription row shows traffic and the basic row shows its count of one
        // proxy.
        fun filled(names: LayoutGroupItemBinding, mine: LayoutGroupItemBinding) =
            names.groupTraffic.visibility == View.VISIBLE && mine.groupStatus.text.toString() == count
        waitFor("the rows filled") { filled(row(fromNames).binding, row(basic).binding) }
        // Every background thread is kept busy, so the rows drawn again are filled only after the page is left.
        val threads = maxOf(Runtime.getRuntime().availableProcessors(), 2)
        val busy = CountDownLatch(threads)
        val release = CountDownLatch(1)
        // Each block counts down and then blocks on release; busy reaching zero proves all
        // `threads` blocks are running at once, so work queued afterwards waits.
        repeat(threads) { runOnDefaultDispatcher { busy.countDown(); release.await() } }
        assertTrue(busy.await(10, TimeUnit.SECONDS))
        // Rebinding queues new fill work behind the blocked blocks.
        fragment.groupAdapter.notifyDataSetChanged()
        // The holders' bindings are kept so they can still be checked after the fragment is gone.
        val names = row(fromNames).binding
        val mine = row(basic).binding
        controller.get().drawerMenuItems.requireViewById<View>(R.id.nav_configuration).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A null context confirms the fragment is detached before the queued work gets to run.
        assertNull(fragment.context)
        release.countDown()
        // The queued work then fills the rows it was bound to without needing the detached
        // fragment, and the app keeps running.
        waitFor("the rows filled after leaving") { filled(names, mine) }
    }
}
