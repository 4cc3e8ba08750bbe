/*
 * Works three pages that the MainScreenTest base class's activity opens from the drawer through
 * openPage, draining the main looper after each click so dialogs and results land. The dashboard
 * test serves a page from a local HttpServer, then adds it, tests it, edits it and selects it in
 * the dashboard list, checking the WebView's last loaded URL. The icon test imports a PNG through
 * a faked content pick and watches the quick settings tile's icon type turn from resource to
 * bitmap and back on reset. The debug test checks that the crash button throws, and that resetting
 * the settings restores the port and reaches the drawer.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.MainScreenTest
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.openPage
import io.nekohasekai.sagernet.bg.TileService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The dashboard, custom icon and debug pages, each opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class PagesTest : MainScreenTest() {

    /**
     * Returns the newest dialog Robolectric recorded; the cast fails if it is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Fills the add or edit dialog and saves it. */
    private fun saveDashboard(name: String, url: String?, isDefault: Boolean) {
        // Acts on the newest alert, so it must run right after the add or edit dialog opens; a
        // null url leaves the saved address in the field untouched.
        val edit = latestAlert()
        edit.findViewById<EditText>(R.id.edit_dashboard_name)!!.setText(name)
        if (url != null) edit.findViewById<EditText>(R.id.edit_dashboard_url)!!.setText(url)
        edit.findViewById<android.widget.CheckBox>(R.id.checkbox_set_default)!!.isChecked = isDefault
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Draining the looper lets the save run and the cards redraw before the caller looks at
        // them.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dashboardPageOpensADashboardAddedTestedAndEditedInItsList() {
        DataStore.enableClashAPI = true
        // Port 0 lets the system pick a free port, read back later from server.address.port; the
        // handler answers with a fixed HTML body, its exact length and a closed exchange.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/ui/") { ex ->
            val body = "<html><title>Local dashboard</title></html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            ex.close()
        }
        server.start()
        try {
            val page = activity.openPage(R.string.menu_dashboard)
            val web = page.findViewById<WebView>(R.id.webview)!!
            // With no dashboard of the user's, the controller's own UI opens.
            assertEquals("http://127.0.0.1:9090/ui/", shadowOf(web).lastLoadedUrl)

            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as WebviewFragment
            // performIdentifierAction returns true only if the toolbar menu handled the item,
            // which here opens the dashboard list dialog.
            assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_dashboards, 0))
            ShadowLooper.idleMainLooper()
            val list = latestAlert()
            val cards = list.findViewById<ViewGroup>(R.id.ll_dashboard_items)!!
            list.findViewById<View>(R.id.btn_add_dashboard)!!.performClick()
            ShadowLooper.idleMainLooper()
            val url = "http://127.0.0.1:${server.address.port}/ui/"
            saveDashboard("Local", url, false)
            // The list holds the controller's own entry plus the new one, so the added card sits
            // at index 1.
            assertEquals(2, cards.childCount)
            assertTrue(texts(cards.getChildAt(1)).containsAll(listOf("Local", url)))
            // Its test asks the page once and times it.
            cards.getChildAt(1).findViewById<View>(R.id.btn_test_connection)!!.performClick()
            val diag = cards.getChildAt(1).findViewById<TextView>(R.id.text_dashboard_diag)!!
            // The test is polled until the result line appears; its text then starts with the
            // status code, then the time taken.
            waitUntil { diag.visibility == View.VISIBLE }
            assertTrue(diag.text.startsWith("HTTP 200 in "))

            cards.getChildAt(1).findViewById<View>(R.id.btn_edit_dashboard)!!.performClick()
            ShadowLooper.idleMainLooper()
            // A null url keeps the saved address; marking it default moves the badge from the
            // first card to this one, as the next two assertions check.
            saveDashboard("Local UI", null, true)
            val card = cards.getChildAt(1)
            assertTrue(texts(card).contains("Local UI"))
            assertTrue(card.findViewById<View>(R.id.badge_dashboard_default)!!.isShown)
            assertFalse(cards.getChildAt(0).findViewById<View>(R.id.badge_dashboard_default)!!.isShown)

            card.findViewById<View>(R.id.btn_select_dashboard)!!.performClick()
            ShadowLooper.idleMainLooper()
            // Selecting the card loads its URL in the WebView and closes the list dialog.
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            assertFalse(list.isShowing)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Native graphics mode gives real bitmap handling, which the imported PNG needs to end up as a
     * bitmap icon.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun customIconChangesWhatTheTileShowsUntilReset() {
        // The type is read after a stop and a start of listening, so the icon comes from the
        // current setting rather than an earlier one.
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        fun tileIconType(): Int {
            tile.onStopListening()
            tile.onStartListening()
            return tile.qsTile.icon.type
        }
        assertEquals(Icon.TYPE_RESOURCE, tileIconType())

        val picture = File(activity.cacheDir, "glyph.png")
        // A blank 64×64 ARGB PNG is written to the cache dir and later handed back as the picked
        // file.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", picture)
        val page = activity.openPage(R.string.menu_custom_icon)
        page.findViewById<View>(R.id.btn_import_pack)!!.performClick()
        // Import starts an ACTION_GET_CONTENT pick for a result; the test answers it itself with
        // RESULT_OK and a file: URI to the PNG.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        ShadowLooper.idleMainLooper()
        page.findViewById<View>(R.id.btn_apply_pack)!!.performClick()
        assertEquals(Icon.TYPE_BITMAP, tileIconType())

        page.findViewById<View>(R.id.btn_reset_default)!!.performClick()
        ShadowLooper.idleMainLooper()
        // Reset takes effect only after confirmation; afterwards the tile shows a resource icon
        // again and the reset button is disabled.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Icon.TYPE_RESOURCE, tileIconType())
        assertFalse(page.findViewById<View>(R.id.btn_reset_default)!!.isEnabled)
    }

    @Test
    fun debugPageCrashesOnPurposeAndResetsTheSettings() {
        // Both settings are moved first, so the reset has something visible to undo.
        DataStore.mixedPort = 3080
        DataStore.enableClashAPI = true
        val page = activity.openPage(R.string.menu_debug)
        // The crash button's exception comes straight out of performClick on the test thread.
        assertThrows(IllegalStateException::class.java) { page.findViewById<View>(R.id.debug_crash)!!.performClick() }
        page.findViewById<View>(R.id.reset_settings)!!.performClick()
        ShadowLooper.idleMainLooper()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // After the confirmed reset the port reads 2080.
        assertEquals(2080, DataStore.mixedPort)
        // The main screen hears of it: the Clash API's drawer item goes.
        assertEquals(View.GONE, activity.drawerMenuItems.findViewById<View>(R.id.nav_dashboard).visibility)
    }
}
