/*
 * Robolectric tests that drive the profiles page inside MainActivity. Each test writes groups and
 * profiles straight into SagerDatabase, points DataStore at a group and opens the activity. It
 * then acts through toolbar menu items, list rows and dialogs, and checks both the rows shown and
 * what the database holds. List loads, imports and deletions finish later, so waitFor keeps idling
 * the main looper until each expected state appears. clearProfiles runs before each test and
 * closePage after it, so tests share one database and DataStore but each starts with no groups and
 * no selected profile.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.getSystemService
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.aidl.TrafficDataBatch
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationHolder
import io.nekohasekai.sagernet.withWord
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ConfigurationFragmentTest {

    /**
     * Each link parses to exactly one profile whose display name is the part after '#', as the
     * name assertions below rely on.
     */
    private val tokyo = "socks5://10.0.0.1:1080#tokyo"
    private val osaka = "socks5://10.0.0.2:1080#osaka"
    private val paris = "socks5://10.0.0.3:1080#paris"
    private val lisbon = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@10.0.0.4:443?encryption=none#lisbon"

    /**
     * Set only by openPage or by the subscription test, so closePage checks it before tearing
     * down.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: ConfigurationFragment

    @Before
    fun clearProfiles() {
        // No service runs in this test (ServiceTest hosts one); Robolectric would otherwise bind with a null binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        // A group's profiles are deleted before the group itself.
        SagerDatabase.groupDao.allGroups().forEach {
            SagerDatabase.proxyDao.deleteByGroup(it.id)
            SagerDatabase.groupDao.deleteGroup(it)
        }
        // Zero means no profile is selected; the batch-delete test expects this value to survive.
        DataStore.selectedProxy = 0L
        DataStore.currentProfile = 0L
    }

    @After
    fun closePage() {
        // Steps run in lifecycle order; a test that never opened the page skips them.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun group(name: String, vararg links: String): Long {
        // userOrder is the current group count plus one, so groups created one after another get
        // 1, 2, 3 and appear as tabs in that order; on an empty database "first" gets 1 and
        // "second" 2.
        val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = name, userOrder = SagerDatabase.groupDao.allGroups().size + 1L))
        // Profile userOrder is index + 1, so rows follow the order of the links given; a link must
        // parse to exactly one bean or single() throws.
        links.forEachIndexed { index, link ->
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = index + 1L).putBean(RawUpdater.parseRaw(link)!!.single()))
        }
        return groupId
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Ten-second deadline for any awaited condition.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Running the main looper's pending tasks lets posted UI updates land; the sleep gives
            // background work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The program's start: the main screen opens on the profiles page, the selected group's list loaded. */
    private fun openPage(): ConfigurationFragment {
        // setup() carries the activity through create, start, resume and first layout.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        // The page counts as open only when it shows the selected group and has loaded at least
        // one profile id, so openPage times out on a selected group with no profiles.
        waitFor("the selected group's page") {
            fragment.currentGroupFragment?.proxyGroup?.id == DataStore.selectedGroup &&
                    fragment.currentGroupFragment?.adapter?.allConfigurationIdList?.isNotEmpty() == true
        }
        return fragment
    }

    /**
     * configurationIdList holds the ids currently shown, which search narrows; getValue throws if
     * an id has no loaded entity.
     */
    private fun shownNames() = fragment.currentGroupFragment!!.adapter!!.let { adapter ->
        adapter.configurationIdList.map { adapter.configurationList.getValue(it).displayName() }
    }

    private fun holder(position: Int): ConfigurationHolder {
        val list = fragment.currentGroupFragment!!.configurationListView
        // Forcing a 1080x1920 measure and layout makes the RecyclerView bind rows; without it
        // findViewHolderForAdapterPosition returns null and the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position) as ConfigurationHolder
    }

    private fun menu(id: Int) {
        // performIdentifierAction returns true only when an item with this id exists and handled
        // the action.
        assertTrue(fragment.toolbar.menu.performIdentifierAction(id, 0))
    }

    /**
     * Read afresh on each use, from the fragment's current context.
     */
    private val clipboard get() = fragment.requireContext().getSystemService<ClipboardManager>()!!

    @Test
    fun listsTheProfilesOfTheSelectedGroupAndATapSelectsOne() {
        group("first", paris)
        DataStore.selectedGroup = group("second", tokyo, osaka)
        openPage()
        // Tabs follow the group userOrder set by group().
        assertEquals(listOf("first", "second"), fragment.adapter.groupList.map { it.displayName() })
        assertEquals(listOf("tokyo", "osaka"), shownNames())

        val row = holder(1)
        assertEquals("osaka", row.binding.profileName.text.toString())
        row.binding.content.performClick()
        assertEquals(row.entity.id, DataStore.selectedProxy)
        // Calling holder again lays the list out anew, so the row shows its rebound state after
        // the click.
        assertEquals(View.VISIBLE, holder(1).binding.selectedIndicator.visibility)

        // The row's remove button, found by its word, deletes it once confirmed.
        holder(1).itemView.withWord(fragment.getString(R.string.tv_delete_node)).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The deletion completes later; only tokyo remains.
        waitFor("the row gone") { shownNames() == listOf("tokyo") }
    }

    @Test
    fun trafficThatArrivesDuringAScrollShowsOnItsRowWhenTheScrollStops() {
        DataStore.selectedGroup = group("g", tokyo, osaka)
        openPage()
        val list = fragment.currentGroupFragment!!.configurationListView
        val id = holder(0).entity.id
        // A one-pixel smooth scroll leaves the list scrolling, so the traffic update below arrives
        // mid-scroll.
        list.smoothScrollBy(0, 1)
        // runBlocking lets the test thread deliver the batch synchronously.
        runBlocking { controller.get().cbTrafficUpdate(TrafficDataBatch(arrayListOf(TrafficData(id, 1000, 2000)))) }
        assertFalse(holder(0).binding.trafficText.isVisible)
        list.stopScroll()
        // Once scrolling stops, the deferred traffic appears on the row.
        assertTrue(holder(0).binding.trafficText.isVisible)
    }

    @Test
    fun importsTheShareLinksOnTheClipboardAndDropsTheBadOnes() {
        val groupId = group("mine", paris)
        DataStore.selectedGroup = groupId
        openPage()
        // A link without a host or a port is no link: the import drops it and takes the rest.
        val bad = "trojan://@@broken::link\nvless://missing-everything\nsocks5://host-without-port"
        // Good links come first and last, so the expected order after the import is paris, then
        // tokyo, then osaka.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "$tokyo\n$bad\n$osaka"))
        menu(R.id.action_import_clipboard)
        // With null as previous, any showing dialog counts as the preview.
        confirmPreview(null)
        // One existing profile plus two imported gives three.
        waitFor("two more profiles on the page") { shownNames().size == 3 }
        assertEquals(listOf("paris", "tokyo", "osaka"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
    }

    /** Picks [uri] in the file picker the menu item [menuId] opens. */
    private fun pick(menuId: Int, uri: Uri) {
        menu(menuId)
        // The menu item started an activity for a result; the shadow returns RESULT_OK with the
        // uri as data, as a file picker would.
        val activity = shadowOf(controller.get())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun confirmPreview(previous: Dialog?) {
        // The wait requires a dialog other than previous, so an earlier preview that is still the
        // latest dialog is not confirmed twice.
        waitFor("the import preview") { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun importsFromAFileAndFromAQrPicture() {
        val groupId = group("mine", paris)
        DataStore.selectedGroup = groupId
        openPage()
        val dir = fragment.requireContext().cacheDir
        // The file holds the tokyo link alone.
        pick(R.id.action_import_file, Uri.fromFile(File(dir, "links.txt").apply { writeText(tokyo) }))
        confirmPreview(null)
        waitFor("the profile from the file") { shownNames().size == 2 }

        val size = 300
        // A 300x300 QR matrix encoding the osaka link.
        val matrix = QRCodeWriter().encode(osaka, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Each matrix cell is copied into one pixel, black when set and white otherwise.
        for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val picture = File(dir, "qr.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file import's preview is remembered, so confirmPreview waits for the picture's own
        // preview.
        val previous = ShadowDialog.getLatestDialog()
        pick(R.id.action_import_qr_image, Uri.fromFile(picture))
        confirmPreview(previous)
        // paris, plus tokyo from the file, plus osaka from the picture.
        waitFor("the profile from the picture") { shownNames().size == 3 }
        assertEquals(listOf("paris", "tokyo", "osaka"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
    }

    @Test
    fun anEmptyClipboardShowsTheNotice() {
        DataStore.selectedGroup = group("mine", paris)
        openPage()
        // With no primary clip, the import has nothing to read.
        clipboard.clearPrimaryClip()
        menu(R.id.action_import_clipboard)
        val notice = fragment.getString(R.string.no_proxies_found_in_clipboard)
        // texts gathers the strings shown anywhere in the window's view tree.
        waitFor("the notice") { notice in texts(controller.get().window.decorView) }
    }

    @Test
    fun searchNarrowsTheListAndExportCopiesTheShownLinks() {
        DataStore.selectedGroup = group("mine", tokyo, osaka, paris)
        openPage()
        // With no search active, the export copies every profile's standard link, one per line, in
        // group order.
        menu(R.id.action_export_clipboard)
        val all = SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup)
        assertEquals(all.joinToString("\n") { it.toStdLink() }, clipboard.primaryClip!!.getItemAt(0).text)

        val search = fragment.toolbar.menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("osa", false)
        waitFor("the search result") { shownNames() == listOf("osaka") }
        menu(R.id.action_export_clipboard)
        // all[1] is osaka, the only row shown, so only its link is exported.
        assertEquals(all[1].toStdLink(), clipboard.primaryClip!!.getItemAt(0).text)
        // The exported link parses back to a profile with the same name.
        assertEquals("osaka", RawUpdater.parseRaw(clipboard.primaryClip!!.getItemAt(0).text.toString())!!.single().displayName())
    }

    @Test
    fun locateMovesToTheGroupOfTheSelectedProfile() {
        DataStore.selectedGroup = group("first", paris)
        val second = group("second", tokyo, osaka)
        // The selected profile, osaka, is in the second group while the page opens on the first.
        DataStore.selectedProxy = SagerDatabase.proxyDao.getByGroup(second).last().id
        openPage()
        menu(R.id.action_locate)
        waitFor("the second group's page") { fragment.currentGroupFragment?.proxyGroup?.id == second }
        // The second group's tab is index 1.
        assertEquals(1, fragment.groupPager.currentItem)
    }

    @Test
    fun aGroupOrProfileChosenElsewhereShowsOnThePage() {
        DataStore.selectedGroup = group("first", paris)
        val second = group("second", tokyo, osaka)
        openPage()
        // Setting editingGroup from outside the page moves the pager and also updates
        // selectedGroup, as asserted next.
        DataStore.editingGroup = second
        waitFor("the second group's page") { fragment.groupPager.currentItem == 1 }
        assertEquals(second, DataStore.selectedGroup)
        waitFor("the second group's rows") { fragment.currentGroupFragment?.adapter?.configurationIdList?.size == 2 }

        // As the tile, the notification or the profile picker would choose it.
        DataStore.selectedProxy = SagerDatabase.proxyDao.getByGroup(second).last().id
        assertEquals(View.VISIBLE, holder(1).binding.selectedIndicator.visibility)
        // The indicator of a row that is not selected is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, holder(0).binding.selectedIndicator.visibility)
    }

    @Test
    fun deduplicateRemovesACopy() {
        // The third link points at the same server as tokyo under another name; deduplication
        // keeps the first of the two.
        val groupId = group("mine", tokyo, osaka, "socks5://10.0.0.1:1080#tokyo%20again")
        DataStore.selectedGroup = groupId
        openPage()
        menu(R.id.action_deduplicate)
        waitFor("the copy removed") { shownNames().size == 2 }
        assertEquals(listOf("tokyo", "osaka"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
    }

    @Test
    fun batchDeleteRemovesTheMarkedProfiles() {
        val groupId = group("mine", tokyo, osaka, paris)
        DataStore.selectedGroup = groupId
        openPage()
        // In batch-delete mode, taps on rows 0 and 2 mark tokyo and paris instead of selecting
        // them.
        menu(R.id.action_batch_delete)
        holder(0).binding.content.performClick()
        holder(2).binding.content.performClick()
        menu(R.id.action_batch_delete_confirm)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("two rows gone") { shownNames() == listOf("osaka") }
        assertEquals(listOf("osaka"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
        // The marked taps selected nothing, so selectedProxy keeps the zero set in clearProfiles.
        assertEquals(0L, DataStore.selectedProxy)
    }

    @Test
    fun reorderSavesTheDraggedOrderAndResetRestoresIt() {
        val groupId = group("mine", tokyo, osaka, paris)
        DataStore.selectedGroup = groupId
        openPage()
        // Reorder mode shows the save button.
        menu(R.id.action_reorder)
        val page = fragment.currentGroupFragment!!
        assertEquals(View.VISIBLE, page.binding.btnSaveReorder.visibility)
        // Moving row 2 to the top turns tokyo, osaka, paris into paris, tokyo, osaka.
        page.adapter!!.move(2, 0)
        page.binding.btnSaveReorder.performClick()
        waitFor("the new order saved") {
            SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() } == listOf("paris", "tokyo", "osaka")
        }
        waitFor("the list read again") { shownNames() == listOf("paris", "tokyo", "osaka") }

        // Resetting orders the rows by id, which follows insertion: tokyo, osaka, paris.
        menu(R.id.action_reset_order)
        waitFor("the order by id") { shownNames() == listOf("tokyo", "osaka", "paris") }
    }

    @Test
    fun theUngroupedGroupShowsOnlyItsEmptyStateAndASubscriptionGroupItsCard() {
        // Enough profiles that the list takes longer to read than the card's figures.
        val links = (1..300).map { "socks5://10.0.1.1:$it#node$it" }
        // Port 0 lets the system pick a free port; the subscription link reads it back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { exchange ->
                val body = Base64.getEncoder().encode(links.joinToString("\n").toByteArray())
                // Upload 1024 plus download 2048 makes 3072 bytes used out of 10240, the figures
                // the card is expected to show.
                exchange.responseHeaders.add("subscription-userinfo", "upload=1024; download=2048; total=10240; expire=2000000000")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The server is stopped even when an assertion fails.
        try {
            // Its result is unused; the call comes before the subscription group is created, and
            // tab 0 is later checked to be the ungrouped group.
            DataStore.currentGroupId()
            SagerDatabase.groupDao.createGroup(ProxyGroup(
                name = "travel", userOrder = 2L, type = GroupType.SUBSCRIPTION,
                subscription = SubscriptionBean().apply { link = "http://127.0.0.1:${server.address.port}/sub" },
            ))
            // The activity is opened by hand because openPage waits for a non-empty list, and the
            // ungrouped page has no profiles.
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
            waitFor("the empty state") { fragment.currentGroupFragment?.binding?.emptyProfilesContainer?.isVisible == true }
            // The ungrouped group goes by the Groups page's name, and its page shows the empty state alone.
            val ungrouped = fragment.getString(R.string.group_default)
            assertEquals(ungrouped, fragment.tabLayout.getTabAt(0)!!.text)
            // shownOnly limits the texts to visible views: the two import buttons and the
            // empty-state text.
            assertEquals(
                listOf(R.string.action_import_file, R.string.action_import_clipboard, R.string.empty_profiles_text).map(fragment::getString),
                texts(fragment.currentGroupFragment!!.requireView(), shownOnly = true),
            )
            menu(R.id.action_export_file)
            // The export file's suggested title is built from the group's display name.
            assertEquals("profiles_$ungrouped.txt", shadowOf(controller.get()).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TITLE))

            fragment.groupPager.currentItem = 1
            waitFor("the subscription's card") { fragment.currentGroupFragment?.binding?.cardSubscriptionInfo?.isVisible == true }
            val card = fragment.currentGroupFragment!!.binding
            card.btnCardUpdate.performClick()
            val app = fragment.requireContext()
            // The expected traffic string is 3072 used of 10240, each formatted as a file size.
            val traffic = fragment.getString(R.string.subscription_traffic, Formatter.formatFileSize(app, 3072), Formatter.formatFileSize(app, 10240))
            waitFor("the card's figures") {
                // The node count must reach all 300 profiles while the traffic figures match.
                card.tvNodeCount.text == fragment.getString(R.string.group_status_proxies, links.size) && card.tvTrafficStat.text == traffic
            }
            assertTrue(card.tvExpireDate.isVisible)

            // Opened again, the card counts the profiles the page has read.
            controller.pause().stop().destroy()
            openPage()
            waitFor("the card again") { fragment.currentGroupFragment!!.binding.cardSubscriptionInfo.isVisible }
            // After reopening, the card's count must equal all 300 links, not a partial read.
            assertEquals(fragment.getString(R.string.group_status_proxies, links.size), fragment.currentGroupFragment!!.binding.tvNodeCount.text)
        } finally {
            // A delay of zero stops the server at once.
            server.stop(0)
        }
    }

    /** The text of the QR code on [image]. */
    private fun decode(image: ImageView): String {
        // The QR dialog's image must be a BitmapDrawable.
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Pixels go through a luminance source and a hybrid binarizer to the reader; decode throws
        // when no code is found.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRowsShareButtonOpensItsActionsAndTheQrCodeDecodesToItsLink() {
        DataStore.selectedGroup = group("mine", lisbon)
        openPage()
        val profile = SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup).single()
        // The two link forms differ, so the checks below can tell which one was copied or encoded.
        assertTrue(profile.toStdLink(true) != profile.toStdLink())
        holder(0).binding.share.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.action_export_clipboard_sn)!!.performClick()
        assertEquals(profile.toStdLink(true), clipboard.primaryClip!!.getItemAt(0).text)

        holder(0).binding.share.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.action_qr_code_node)!!.performClick()
        val qr = ShadowDialog.getLatestDialog() as AlertDialog
        // The QR dialog first shows the code for toStdLink().
        assertEquals(profile.toStdLink(), decode(qr.findViewById(R.id.iv_qrcode)!!))
        // Selecting the second tab redraws the code with the toStdLink(true) form.
        qr.findViewById<TabLayout>(R.id.qrcode_tabs)!!.getTabAt(1)!!.select()
        assertEquals(profile.toStdLink(true), decode(qr.findViewById(R.id.iv_qrcode)!!))
    }
}
