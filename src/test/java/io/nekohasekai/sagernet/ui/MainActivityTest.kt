package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.os.Looper
import androidx.core.view.GravityCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen starts with its stats bar and connect button, and its drawer opens and closes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun mainScreenShowsStateAndDrawer() {
        // No service runs in this test (ServiceTest hosts one); Robolectric would otherwise bind with a null binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            shadowOf(Looper.getMainLooper()).idle()
            val binding = activity.binding

            // The profiles page is the first page: the holder shows it and the drawer lists it.
            assertTrue(binding.fab.isShown)
            assertEquals(activity.getString(R.string.not_connected), binding.status.text.toString())
            assertEquals(activity.getString(R.string.connect), binding.fab.contentDescription)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is ConfigurationFragment)
            assertEquals(MainActivity.drawerPages.size, activity.drawerMenuItems.childCount)
            assertEquals(R.id.nav_configuration, activity.drawerMenuItems.getChildAt(0).id)
            // Choosing the tools item in the drawer shows the tools page.
            activity.drawerMenuItems.requireViewById<android.view.View>(R.id.nav_tools).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is ToolsFragment)

            binding.drawerLayout.openDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(binding.drawerLayout.isDrawerOpen(GravityCompat.START))
            // Back with the drawer open closes the drawer rather than leaving the app.
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(activity.isFinishing)
            binding.drawerLayout.closeDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(binding.drawerLayout.isDrawerOpen(GravityCompat.START))

            // A tap in VPN mode asks for the VPN consent; once given, the VPN service starts.
            DataStore.serviceMode = "vpn"
            binding.fab.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val consent = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(activity.application).nextStartedService
            assertEquals("io.nekohasekai.sagernet.bg.VpnService", started.component!!.className)

            // The service reports it is up: the button turns into a stop button, speeds show.
            activity.stateChanged(BaseService.State.Connected, null, null)
            binding.stats.updateSpeed(2048, 1024)
            assertEquals(BaseService.State.Connected, DataStore.serviceState)
            assertEquals(activity.getString(R.string.disconnect), binding.fab.contentDescription)
            assertTrue(binding.tx.isShown)
            assertTrue(binding.tx.text.contains("2.0"))
            assertFalse(binding.servicePhase.isShown)

            // Recreated, as on a turn of the screen, the drawer still marks the page shown.
            controller.recreate()
            assertTrue(controller.get().drawerMenuItems.requireViewById<android.view.View>(R.id.nav_tools).isSelected)
        }
    }
}
