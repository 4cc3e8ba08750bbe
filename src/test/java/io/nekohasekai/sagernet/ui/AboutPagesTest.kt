package io.nekohasekai.sagernet.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.MainScreenTest
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.localTlsContext
import io.nekohasekai.sagernet.openPage
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import libcore.Libcore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The about, docs and logs pages, each opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class AboutPagesTest : MainScreenTest() {

    private fun rowWithText(view: View, text: String): View? = when {
        view is ViewGroup && texts(view).contains(text) && view.hasOnClickListeners() -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowWithText(view.getChildAt(it), text) }
        else -> null
    }

    private fun latestDialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun aboutShowsVersionAndOpensTheLicenceSheet() {
        val page = activity.openPage(R.string.menu_about)
        assertEquals(BuildConfig.VERSION_NAME, page.findViewById<TextView>(R.id.about_hero_version)!!.text.toString())
        rowWithText(page, activity.getString(R.string.about_license))!!.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(latestDialogTexts().any { it.contains("GNU GENERAL PUBLIC LICENSE") })
        // The bundled contributor list fills the cloud without the network.
        assertTrue(page.findViewById<View>(R.id.contributors_card)!!.isShown)
    }

    @Test
    fun contributorsRefreshSaysWhenTheListCannotBeHad() {
        val page = activity.openPage(R.string.menu_about)
        val refresh = page.findViewById<View>(R.id.contributors_refresh)!!
        waitUntil { refresh.isShown }
        refresh.performClick()
        // The contributors host answers nowhere here, so the refresh fails and says so.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.about_contributors_unavailable) }
        waitUntil { refresh.isShown }
        assertFalse(page.findViewById<View>(R.id.contributors_progress)!!.isShown)
    }

    /**
     * The release row asks the GitHub releases API first and falls back to the release metadata
     * file; both fixed https hosts are mapped to 127.0.0.1 in the test hosts file and served here
     * with a certificate the run's trust store holds.
     */
    @Test
    fun updateRowAsksTheReleaseApiThenTheMetadataAndShowsANewerVersionTheLatestAndAFailure() {
        var api: String? = JSONObject().put("tag_name", "v99.0.0").put("name", "Ownbox 99.0.0")
            .put("html_url", "https://github.com/example-dev/example-app/releases/tag/v99.0.0").toString()
        var feed: String? = null
        val dir = java.nio.file.Files.createTempDirectory("update-tls").toFile()
        val server = localTlsServer(dir, listOf("api.github.com", "raw.githubusercontent.com"))
        fun serve(path: String, body: () -> String?) = server.createContext(path) { ex ->
            val bytes = body()?.toByteArray()
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            ex.close()
        }
        serve("/repos/example-dev/example-app/releases/latest") { api }
        serve("/example-dev/example-app/main/nb4a.properties") { feed }
        server.start()
        try {
            val page = activity.openPage(R.string.menu_about)
            waitUntil { rowWithText(page, activity.getString(R.string.check_update_release)) != null }
            val release = rowWithText(page, activity.getString(R.string.check_update_release))!!

            release.performClick()
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            assertTrue(latestDialogTexts().contains(activity.getString(R.string.update_dialog_title_release)))
            assertTrue(latestDialogTexts().any { it.contains("Ownbox 99.0.0") })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(
                "https://github.com/example-dev/example-app/releases/tag/v99.0.0",
                shadowOf(activity).nextStartedActivity.dataString
            )

            api = null
            feed = "VERSION_NAME=${BuildConfig.VERSION_NAME}\n"
            release.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(R.string.check_update_release_no), ShadowToast.getTextOfLatestToast())

            feed = null
            release.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != activity.getString(R.string.check_update_release_no) }
            assertEquals("无法获取版本信息，请检查网络或稍后重试", ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop(0)
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            dir.deleteRecursively()
        }
    }

    private fun localTlsServer(dir: File, hosts: List<String>): HttpsServer {
        val tls = localTlsContext(dir, hosts)
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        }
    }

    @Test
    fun docsListFiltersByCategoryAndSearch() {
        val page = activity.openPage(R.string.menu_documentation)
        val list = page.findViewById<RecyclerView>(R.id.docs_recycler)!!
        fun rows(): Int {
            list.measure(0, 0); list.layout(0, 0, 1080, 20000)
            return list.adapter!!.itemCount
        }
        // Every category has a header and its entries.
        assertEquals(DocsCatalog.categories.size * 2, rows())
        val chips = page.findViewById<ViewGroup>(R.id.category_chip_group)!!
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.tag == "faq" }.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, rows())
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.tag == "all" }.performClick()
        page.findViewById<EditText>(R.id.search_input)!!.setText("分流 直连")
        ShadowLooper.idleMainLooper()
        assertEquals(2, rows())
        assertTrue(texts(list).contains("路由规则"))
        page.findViewById<EditText>(R.id.search_input)!!.setText("no such words")
        ShadowLooper.idleMainLooper()
        assertEquals(0, rows())
        assertTrue(page.findViewById<View>(R.id.empty_state)!!.visibility == View.VISIBLE)
    }

    @Test
    fun logsPageShowsTheCoreLogAndClearsIt() {
        Libcore.nekoLogPrintln("core started on 127.0.0.1:2080")
        val page = activity.openPage(R.string.menu_log)
        val text = page.findViewById<TextView>(R.id.textview)!!
        waitUntil { text.text.contains("core started on 127.0.0.1:2080") }

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as LogcatFragment
        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_log_clear, 0))
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { text.text == activity.getString(R.string.log_empty) }
        assertFalse(File(activity.filesDir, "neko.log").exists())
    }
}
