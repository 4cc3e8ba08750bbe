/*
 * Tests the service's outside entry points against a ServiceHost that holds a ProxyService. Before
 * each test two SOCKS profiles, first and second, are stored in the current group, first is
 * selected, proxy mode is set and the mixed port is one the system reports free. The service tests
 * trigger an entry point, check with launchStarted that it started the expected activity and build
 * that activity, call host.startRequested where a start is expected, then wait with idleUntil for
 * the service state or a view to follow. later runs between toggles so that the debounce time has
 * passed.
 */
package io.nekohasekai.sagernet.bg

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.Tile
import android.widget.ImageView
import android.widget.TextView
import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.QuickToggleShortcut
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.ServiceHost.Companion.idleUntil
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ui.QuickDisableShortcut
import io.nekohasekai.sagernet.ui.QuickEnableShortcut
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService
import java.net.ServerSocket
import java.time.Duration

/**
 * The service from outside the main screen, each entry point called as the system or the launcher
 * calls it: the Quick Settings tile, the launcher shortcuts, the home-screen widget and the
 * launcher icon choice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EntryPointsTest.CollapsingTileService::class])
class EntryPointsTest {

    /** The system's part of a tile click: it starts the activity the tile hands over. */
    @Implements(android.service.quicksettings.TileService::class)
    class CollapsingTileService : ShadowTileService() {
        /**
         * Sending the pending intent records the activity it holds as started, which is where
         * launchStarted then reads it.
         */
        @Implementation
        protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ServiceHost<ProxyService>
    /**
     * Ids of the two stored profiles, set again before each test.
     */
    private var first = 0L
    private var second = 0L

    private fun profile(name: String) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(groupId = DataStore.currentGroupId()).putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = 1080; this.name = name; initializeDefaultValues()
        })
    )

    @Before
    fun setUp() {
        first = profile("first")
        second = profile("second")
        DataStore.selectedProxy = first
        DataStore.serviceMode = "proxy"
        // Port 0 lets the system pick a free port; the socket is closed right away, leaving that
        // port for the service's mixed inbound.
        DataStore.mixedPort = ServerSocket(0).use { it.localPort }
        host = ServiceHost(ProxyService::class.java)
    }

    @After
    fun tearDown() {
        host.destroy()
    }

    /**
     * A getter, so each read sees the service's state at that moment, as the idleUntil conditions
     * need.
     */
    private val state get() = host.service.data.state

    /** Launches the activity the app or a pending intent started last, as the system would. */
    private fun <T : Activity> launchStarted(cls: Class<T>) {
        // Reading nextStartedActivity consumes that record, so each call checks the next start;
        // the class-name assertion fails before a wrong activity is built.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        Robolectric.buildActivity(cls, intent).setup()
    }

    /** Lets the debounce time of the toggles pass. */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun tileClickTogglesTheServiceAndFollowsItsState() {
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        tile.onStartListening()
        // Before any click the service is not running, so the listening tile shows inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        launchStarted(ServiceToggleActivity::class.java)
        host.startRequested()
        idleUntil("the tile active") { tile.qsTile.state == Tile.STATE_ACTIVE }
        // The tile's label is the selected profile's name.
        assertEquals("first", tile.qsTile.label.toString())

        // The pause keeps the second click outside the toggle's debounce time.
        later()
        tile.onClick()
        launchStarted(ServiceToggleActivity::class.java)
        idleUntil("the tile inactive") { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals(BaseService.State.Stopped, state)
    }

    @Test
    fun shortcutsStartStopAndSwitchProfiles() {
        // The launcher's shortcut picker gets the toggle shortcut.
        val create = Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get()
        // The shortcut picker's answer is the activity's result intent, which names the shortcut
        // with the quick_toggle text.
        val result = shadowOf(create).resultIntent
        assertEquals(app.getString(R.string.quick_toggle), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))

        Robolectric.buildActivity(QuickEnableShortcut::class.java).setup()
        host.startRequested()
        idleUntil("connected") { state == BaseService.State.Connected }

        // A profile shortcut while connected moves the service to that profile.
        Robolectric.buildActivity(
            QuickToggleShortcut::class.java,
            Intent(app, QuickToggleShortcut::class.java).setAction(Intent.ACTION_MAIN).putExtra("profile", second),
        ).setup()
        // peekNextStartedService looks at the queued service start without consuming it, so the
        // start stays queued for host.startRequested.
        idleUntil("restart requested") { shadowOf(app).peekNextStartedService() != null }
        host.startRequested()
        idleUntil("connected to the second profile") {
            state == BaseService.State.Connected && host.service.data.proxy?.profile?.id == second
        }
        // Switching by shortcut also stores the second profile as the selection.
        assertEquals(second, DataStore.selectedProxy)

        // The toggle without a profile stops, the next one starts again, disable stops.
        later()
        Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(app, QuickToggleShortcut::class.java)).setup()
        idleUntil("stopped") { state == BaseService.State.Stopped }
        later()
        Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(app, QuickToggleShortcut::class.java)).setup()
        host.startRequested()
        idleUntil("connected") { state == BaseService.State.Connected }
        Robolectric.buildActivity(QuickDisableShortcut::class.java).setup()
        idleUntil("stopped") { state == BaseService.State.Stopped }
    }

    @Test
    fun widgetShowsTheServiceAndItsButtonToggles() {
        val manager = AppWidgetManager.getInstance(app)
        // Recreating the views on each update makes getViewFor show what the latest update built.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
        val id = shadowOf(manager).createWidget(OwnBoxWidgetProvider::class.java, R.layout.layout_widget_ownbox)
        // The launcher sizes it 4x2.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            // Minimum sizes are in dp: 300 by 200 here, and 100 by 100 below for the smallest
            // layout.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200)
        })
        OwnBoxWidgetProvider.updateWidgets(app)
        // Looks the view up afresh on each call, since each update builds new views.
        fun text(viewId: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("first", text(R.id.widget_title))
        assertEquals(app.getString(R.string.not_connected), text(R.id.widget_status))
        // The type line names the selected profile's protocol.
        assertEquals("SOCKS", text(R.id.widget_type))

        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.widget_toggle_btn)!!.performClick()
        launchStarted(ServiceToggleActivity::class.java)
        host.startRequested()
        idleUntil("the widget connected") { text(R.id.widget_status) == app.getString(R.string.connected) }
        // Once connected, the speed and total lines show up and down arrows, and the total line
        // starts with Total.
        assertTrue(text(R.id.widget_speed).startsWith("↑"))
        assertTrue(text(R.id.widget_traffic_total).startsWith("Total ↑"))

        // Resized to 1x1, its toggle shows the running service.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        })
        OwnBoxWidgetProvider.updateWidgets(app)
        val toggle = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.widget_toggle_btn)!!
        // createdFromResId tells which drawable the toggle shows: the active icon while the
        // service runs.
        assertEquals(R.drawable.ic_service_active, shadowOf(toggle.drawable).createdFromResId)
    }

    @Test
    fun choosingAnotherIconEnablesOnlyItsAlias() {
        val pm = app.packageManager
        fun enabled(icon: AppIcon) = pm.getComponentEnabledSetting(ComponentName(app.packageName, icon.aliasClassName))
        // With nothing chosen yet, the current icon is NEKOBOX_PLUS.
        assertEquals(AppIcon.NEKOBOX_PLUS, AppIconManager.current(app))

        AppIconManager.set(app, AppIcon.DARK_MODE)
        // Every other alias must be explicitly disabled, not left at its default state, so each
        // entry is checked.
        for (icon in AppIcon.entries) {
            val expected = if (icon == AppIcon.DARK_MODE) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(icon.name, expected, enabled(icon))
        }
        assertEquals(AppIcon.DARK_MODE, AppIconManager.current(app))
        // The choice is also stored: the icon's name and, for the dark icon, the dark mode.
        assertEquals(AppIcon.DARK_MODE.name, DataStore.selectedAppIcon)
        assertEquals(AppIconManager.MODE_DARK, DataStore.appIconMode)
    }
}
