/*
 * Writes DataStore settings from the test thread and checks that the main screen held by
 * MainScreenTest follows without a restart. Drawer items for connections and the dashboard show as
 * soon as their flags are set. Hiding the bottom bar hides the stats frame and gives the group
 * list bottom padding instead. Per-app changes show a reload notice only while connected: the
 * notice goes away once the clock runs on, and a change made while paused shows on resume.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.MainScreenTest
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.texts
import io.nekohasekai.sagernet.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Settings written anywhere reach the main screen at once (PreferenceChange.kt). */
@RunWith(RobolectricTestRunner::class)
class PreferenceChangeTest : MainScreenTest() {

    /**
     * Looks the item up in the drawer on every call, so each check sees its current state.
     */
    private fun drawerItem(id: Int) = activity.drawerMenuItems.findViewById<View>(id)

    @Test
    fun drawerItemsAndBottomBarFollowTheirSettings() {
        assertFalse(drawerItem(R.id.nav_connections).isShown)
        assertFalse(drawerItem(R.id.nav_dashboard).isShown)
        DataStore.enableConnectionsMonitor = true
        DataStore.enableClashAPI = true
        assertEquals(View.VISIBLE, drawerItem(R.id.nav_connections).visibility)
        assertEquals(View.VISIBLE, drawerItem(R.id.nav_dashboard).visibility)

        activity.displayFragmentWithId(R.id.nav_group)
        ShadowLooper.idleMainLooper()
        DataStore.showBottomBar = false
        assertEquals(View.GONE, activity.binding.statsRootFrame.visibility)
        val list = activity.findViewById<RecyclerView>(R.id.group_list)
        // With the bar hidden the list gets its own bottom padding; with the bar shown that
        // padding is zero.
        assertTrue(list.paddingBottom > 0)
        DataStore.showBottomBar = true
        assertEquals(View.VISIBLE, activity.binding.statsRootFrame.visibility)
        assertEquals(0, list.paddingBottom)
    }

    @Test
    fun perAppChangesWhileConnectedAskForAReloadNowOrOnReturn() {
        val reload = activity.getString(R.string.need_reload)
        fun shown() = reload in texts(activity.binding.coordinator)
        DataStore.serviceState = BaseService.State.Stopped
        DataStore.proxyApps = true
        ShadowLooper.idleMainLooper()
        assertFalse(shown())

        DataStore.serviceState = BaseService.State.Connected
        DataStore.proxyApps = false
        waitUntil { shown() }
        // Running the looper's clock forward 10 seconds lets the notice's display time run out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        waitUntil { !shown() }

        // A change made while paused must stay unshown until resume brings the notice up.
        controller.pause()
        DataStore.individual = "org.example.app"
        ShadowLooper.idleMainLooper()
        assertFalse(shown())
        controller.resume()
        waitUntil { shown() }
    }
}
