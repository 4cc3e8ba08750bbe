package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import okhttp3.Credentials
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The backup page: export and import a file, share, WebDAV up and down, a desktop backup import. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).declareActionUnbindable(Action.SERVICE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An import restarts the app through its launcher entry; without one the process stays.
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.let {
            app.packageManager.setComponentEnabledSetting(it, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        }
        assertNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    }

    @After
    fun close() = controller.close()

    /** Settings in the drawer, then the backup entry of the settings root. */
    private fun openBackup(): BackupFragment {
        activity.drawerMenuItems.findViewById<View>(R.id.nav_settings)!!.performClick()
        waitUntil { true }
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as SettingsFragment
        val root = settings.childFragmentManager.findFragmentById(R.id.settings) as SettingsPreferenceFragment
        root.findPreference<Preference>("backupSettings")!!.performClick()
        waitUntil { true }
        return settings.childFragmentManager.findFragmentById(R.id.settings) as BackupFragment
    }

    private fun seed() {
        clear()
        val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = "Home"))
        listOf("socks5://127.0.0.1:1080#One", "socks5://127.0.0.1:1081#Two").forEachIndexed { i, link ->
            SagerDatabase.proxyDao.addProxy(
                ProxyEntity(groupId = groupId, userOrder = i + 1L).putBean(RawUpdater.parseRaw(link)!!.single())
            )
        }
        SagerDatabase.rulesDao.insert(listOf(RuleEntity(name = "ads", domains = "geosite:ads", outbound = -1, enabled = true)))
        DataStore.mtu = 1300
        DataStore.mixedPassword = "secret"
    }

    private fun clear() {
        SagerDatabase.proxyDao.reset()
        SagerDatabase.groupDao.reset()
        SagerDatabase.rulesDao.reset()
        DataStore.mtu = 9000
        DataStore.mixedPassword = "kept"
    }

    private fun assertRestored() {
        val profiles = SagerDatabase.proxyDao.getAll()
        assertEquals(listOf("One", "Two"), profiles.map { it.displayName() })
        assertEquals("Home", SagerDatabase.groupDao.getById(profiles[0].groupId)!!.name)
        assertEquals(listOf("geosite:ads"), SagerDatabase.rulesDao.allRules().map { it.domains })
        assertEquals(1300, DataStore.mtu)
        // Sensitive settings never travel: the device keeps its own.
        assertEquals("kept", DataStore.mixedPassword)
    }

    /** Confirms the import dialog on screen and waits until [done]. */
    private fun confirmImport(done: () -> Boolean = { !ShadowDialog.getLatestDialog().isShowing }) {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(condition = done)
    }

    private fun pickFile(uri: Uri) {
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportThenImportAFileBringsEverythingBack() {
        seed()
        val backup = openBackup()
        val resolver = shadowOf(activity.contentResolver)
        val exported = ByteArrayOutputStream()
        val target = Uri.parse("content://test/export.json")
        resolver.registerOutputStream(target, exported)
        // In a locale whose dates have slashes, which the backup's file name must not take as folders.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.JAPAN)
        try {
            backup.requireView().findViewById<View>(R.id.action_export)!!.performClick()
            pickFile(target)
            waitUntil { exported.size() > 0 }
        } finally {
            Locale.setDefault(locale)
        }
        val json = JSONObject(exported.toString())
        assertFalse(json.toString().contains("secret"))

        clear()
        val source = Uri.parse("content://test/import.json")
        resolver.registerInputStream(source, ByteArrayInputStream(exported.toByteArray()))
        backup.requireView().findViewById<View>(R.id.action_import_file)!!.performClick()
        pickFile(source)
        confirmImport()
        assertRestored()
    }

    @Test
    fun shareOffersTheBackupFile() {
        seed()
        val backup = openBackup()
        backup.requireView().findViewById<View>(R.id.action_share)!!.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${activity.packageName}.cache", stream.authority)
        // The shared name points at the exported file in the cache.
        val shared = File(activity.cacheDir, stream.path!!.removePrefix("/")).readText()
        assertEquals(2, JSONObject(shared).getJSONArray("profiles").length())
    }

    /** A WebDAV server on 127.0.0.1 that keeps what it is sent, behind one user and password. */
    private class DavServer(user: String, password: String) : AutoCloseable {
        val files = ConcurrentHashMap<String, ByteArray>()
        private val dirs = ConcurrentHashMap.newKeySet<String>().apply { add("/") }
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url get() = "http://127.0.0.1:${server.address.port}"

        init {
            val auth = Credentials.basic(user, password)
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path.trimEnd('/').ifEmpty { "/" }
                val (code, body) = when {
                    exchange.requestHeaders.getFirst("Authorization") != auth -> 401 to ByteArray(0)
                    exchange.requestMethod == "MKCOL" -> (if (dirs.add(path)) 201 else 405) to ByteArray(0)
                    exchange.requestMethod == "PUT" -> {
                        files[path] = exchange.requestBody.readBytes()
                        201 to ByteArray(0)
                    }
                    exchange.requestMethod == "PROPFIND" -> if (path !in dirs) 404 to ByteArray(0) else {
                        val children = files.keys.filter { it.substringBeforeLast('/').ifEmpty { "/" } == path }
                        207 to ("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>$path/</d:href></d:response>" +
                            children.joinToString("") { "<d:response><d:href>$it</d:href></d:response>" } +
                            "</d:multistatus>").toByteArray()
                    }
                    exchange.requestMethod == "GET" -> files[path]?.let { 200 to it } ?: (404 to ByteArray(0))
                    else -> 405 to ByteArray(0)
                }
                exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
                exchange.close()
            }
            server.start()
        }

        override fun close() = server.stop(0)
    }

    @Test
    fun webdavBackupAndRestoreRoundTrip() {
        seed()
        DavServer("alice", "pa55").use { dav ->
            DataStore.webdavServer = dav.url
            DataStore.webdavUsername = "alice"
            DataStore.webdavPassword = "pa55"
            val backup = openBackup()
            backup.requireView().findViewById<View>(R.id.backup_to_webdav)!!.performClick()
            waitUntil { dav.files.isNotEmpty() }
            assertTrue(dav.files.keys.single().startsWith("/OwnBox/OwnBox_backup_"))

            clear()
            backup.requireView().findViewById<View>(R.id.restore_from_webdav)!!.performClick()
            confirmImport()
            assertRestored()

            // A wrong password is refused with the page's message.
            DataStore.webdavPassword = "wrong"
            backup.requireView().findViewById<View>(R.id.backup_to_webdav)!!.performClick()
            val refused = activity.getString(R.string.webdav_auth_failed)
            waitUntil { refused in texts(activity.window.decorView) }
        }
    }

    @Test
    fun desktopBackupImportsItsProfiles() {
        val db = File(RuntimeEnvironment.getApplication().cacheDir, "throne_test.db")
        SQLiteDatabase.openOrCreateDatabase(db, null).use {
            it.execSQL("CREATE TABLE groups (id INTEGER, name TEXT)")
            it.execSQL("CREATE TABLE profiles (id INTEGER, group_id INTEGER, name TEXT, link TEXT)")
            it.execSQL("CREATE TABLE routes (name TEXT, domains TEXT, ip TEXT, outbound TEXT)")
            it.execSQL("INSERT INTO groups VALUES (1, 'Desk')")
            it.execSQL("INSERT INTO profiles VALUES (1, 1, 'Office', 'socks5://127.0.0.1:2080')")
            it.execSQL("INSERT INTO profiles VALUES (2, 1, 'Lab', 'socks5://127.0.0.1:2081')")
            it.execSQL("INSERT INTO profiles VALUES (3, 1, 'Broken', 'nonsense')")
            it.execSQL("INSERT INTO routes VALUES ('lan', '', '192.168.0.0/16', 'direct')")
        }
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("config/throne.db"))
                it.write(db.readBytes())
                it.closeEntry()
            }
        }.toByteArray()

        clear()
        val backup = openBackup()
        val source = Uri.parse("content://test/throne.zip")
        shadowOf(activity.contentResolver).registerInputStream(source, ByteArrayInputStream(zip))
        backup.requireView().findViewById<View>(R.id.action_import_throne_desktop)!!.performClick()
        pickFile(source)
        // A desktop import ends by restarting the app; its rules are the last thing it writes.
        confirmImport { SagerDatabase.rulesDao.allRules().isNotEmpty() }
        val profiles = SagerDatabase.proxyDao.getAll()
        assertEquals(listOf("Office", "Lab"), profiles.map { it.displayName() })
        assertEquals("Desk", SagerDatabase.groupDao.getById(profiles[0].groupId)!!.name)
        assertEquals(listOf("192.168.0.0/16"), SagerDatabase.rulesDao.allRules().map { it.ip })
    }
}
