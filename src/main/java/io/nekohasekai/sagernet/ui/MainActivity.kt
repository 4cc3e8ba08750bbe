/*
 * The main screen: pages in the fragment holder, a drawer listing the pages, the stats bar and the
 * connect button. It stays bound to the service to follow its state and speeds, and follows setting
 * changes (PreferenceChange.kt). Below the class,
 * the service phase label: stopping states get cancel or disconnect text, while other states first
 * read the selected profile off the main thread.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficDataBatch
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.ktx.dp2px

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedActivity(), SagerConnection.Callback,
    RoomPreferenceDataStore.OnPreferenceDataStoreChangeListener {

    /** A page the drawer lists: its item id, its title and how to make it. */
    class DrawerPage(@IdRes val id: Int, @StringRes val title: Int, val create: () -> Fragment)

    companion object {
        /**
         * The drawer's pages, in drawer order. Each page joins this list with the issue that brings
         * it into the build; the first one is the page shown at start.
         */
        val drawerPages: List<DrawerPage> = listOf(
            DrawerPage(R.id.nav_configuration, R.string.menu_configuration) { ConfigurationFragment() },
            DrawerPage(R.id.nav_group, R.string.menu_group) { GroupFragment() },
            DrawerPage(R.id.nav_route, R.string.menu_route) { RouteFragment() },
            DrawerPage(R.id.nav_tools, R.string.menu_tools) { ToolsFragment() },
            DrawerPage(R.id.nav_settings, R.string.menu_settings) { SettingsFragment() },
            DrawerPage(R.id.nav_logcat, R.string.menu_log) { LogcatFragment() },
            DrawerPage(R.id.nav_connections, R.string.connections_title) { ConnectionsFragment() },
            DrawerPage(R.id.nav_traffic, R.string.menu_traffic_charts) { LiveGraphsFragment() },
            DrawerPage(R.id.nav_diagnostics, R.string.diagnostics_title) { DiagnosticsFragment() },
            DrawerPage(R.id.nav_dashboard, R.string.menu_dashboard) { WebviewFragment() },
            DrawerPage(R.id.nav_custom_icon, R.string.menu_custom_icon) { CustomIconFragment() },
            DrawerPage(R.id.nav_debug, R.string.menu_debug) { DebugFragment() },
            DrawerPage(R.id.nav_docs, R.string.menu_documentation) { DocsFragment() },
            DrawerPage(R.id.nav_about, R.string.menu_about) { AboutFragment() },
        )

        /** Back: close the drawer first, then go back to the first page, then leave. */
        @JvmStatic
        fun onBackPressedMain(activity: MainActivity, callback: OnBackPressedCallback): Any? {
            val drawer = activity.binding.drawerLayout
            when {
                drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
                drawerPages.isNotEmpty() && activity.currentPageId != drawerPages.first().id ->
                    activity.displayFragmentWithId(drawerPages.first().id)
                else -> {
                    callback.isEnabled = false
                    activity.onBackPressedDispatcher.onBackPressed()
                    callback.isEnabled = true
                }
            }
            return null
        }

        /** The VPN consent's answer: start the service, or say it was refused. */
        @JvmStatic
        fun onVpnConsentResult(activity: MainActivity?, granted: Boolean) {
            if (granted) SagerNet.startService()
            else activity?.run { snackbar(getString(R.string.vpn_permission_denied)).show() }
        }
    }

    /** Asks for the VPN consent when the system has not given it yet; true once given. */
    private class VpnConsent : ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit): Intent = VpnService.prepare(context)!!

        override fun getSynchronousResult(context: Context, input: Unit) =
            if (VpnService.prepare(context) == null) SynchronousResult(true) else null

        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }

    lateinit var binding: LayoutMainBinding
    val connection = SagerConnection(2, true)

    var isMainResumed = false
        private set

    @IdRes
    var currentPageId = 0
        private set

    var currentMainFragment: Fragment? = null
        private set

    /** A change that needs a service reload came while the screen was away: say so on resume. */
    var pendingReloadSnackbar = false

    /** The drawer in use; the layout also holds a black variant the screen leaves hidden. */
    val drawerMenuItems get() = binding.drawerMenuItems

    private var phaseJob: Job? = null
    private var cancelling = false

    private val vpnConsent = registerForActivityResult(VpnConsent()) { granted ->
        onVpnConsentResult(this, granted)
    }

    override val snackbarContainer: View get() = binding.coordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.fab.progress = binding.fabProgress
        binding.fab.setOnClickListener { toggleService() }
        buildDrawer()
        syncMainControls(DataStore.showBottomBar, animateModeSwap = false)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedMain(this@MainActivity, this)
            }
        })

        if (savedInstanceState == null) {
            drawerPages.firstOrNull()?.let { displayFragmentWithId(it.id) } ?: showNoPages()
            // An sn://subscription link the app was opened with (ImportSubscriptionGroup.kt).
            intent?.data?.takeIf { it.scheme == "sn" }?.let { lifecycleScope.launch { importSubscription(it) } }
        } else {
            currentPageId = savedInstanceState.getInt("currentPageId")
            markDrawerItem(currentPageId)
        }
        changeState(DataStore.serviceState, animate = false)
        connection.connect(this, this)
        DataStore.configurationStore.registerChangeListener(this)
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        runOnUiThread { applyPreferenceChange(key) }
    }

    private fun buildDrawer() {
        for (page in drawerPages) {
            val item = layoutInflater.inflate(R.layout.layout_drawer_item, drawerMenuItems, false) as TextView
            item.id = page.id
            item.setText(page.title)
            item.setOnClickListener {
                displayFragmentWithId(page.id)
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            }
            drawerMenuItems.addView(item)
        }
        refreshNavMenu(DataStore.enableClashAPI, DataStore.enableConnectionsMonitor)
    }

    /** The dashboard needs the Clash API, and the connections page the connections monitor. */
    fun refreshNavMenu(clashApi: Boolean, connectionsMonitor: Boolean) {
        drawerMenuItems.findViewById<View>(R.id.nav_dashboard)?.isVisible = clashApi
        drawerMenuItems.findViewById<View>(R.id.nav_connections)?.isVisible = connectionsMonitor
    }

    /** Shows or hides the bottom bar (the stats bar); the connect button stays. */
    fun syncMainControls(showBottomBar: Boolean, animateModeSwap: Boolean) {
        if (animateModeSwap) TransitionManager.beginDelayedTransition(binding.coordinator)
        binding.statsRootFrame.isVisible = showBottomBar
    }

    /** Lays the bottom bar out again from the settings; the stats bar is the one bar style. */
    fun applyBottomBarLayoutStyle() = syncMainControls(DataStore.showBottomBar, animateModeSwap = false)

    /** The profiles page marks the selected profile again. */
    fun refreshConfigurationProfileState() {
        shownConfigurationFragment()?.refreshSelectedProfile()
    }

    /** The profiles page, when it is the page shown and has its views. */
    private fun shownConfigurationFragment() =
        ((currentMainFragment ?: supportFragmentManager.findFragmentById(R.id.fragment_holder)) as? ConfigurationFragment)
            ?.takeIf { it.view != null }

    /** The default page slot when no page is in the build: an empty state, not a page. */
    private fun showNoPages() {
        binding.fragmentHolder.addView(TextView(this).apply {
            setText(R.string.no_profiles_yet)
            gravity = Gravity.CENTER
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge)
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Shows the page of the drawer item [id]; false when that page is not in the build. */
    fun displayFragmentWithId(@IdRes id: Int): Boolean {
        val page = drawerPages.find { it.id == id } ?: return false
        val fragment = page.create()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
        currentMainFragment = fragment
        currentPageId = id
        markDrawerItem(id)
        return true
    }

    /** Marks the drawer item [id] as the page shown. */
    private fun markDrawerItem(@IdRes id: Int) {
        for (i in 0 until drawerMenuItems.childCount) {
            drawerMenuItems.getChildAt(i).let { it.isSelected = it.id == id }
        }
    }

    private fun toggleService() {
        val state = DataStore.serviceState
        when {
            state.canStop -> {
                cancelling = state == BaseService.State.Connecting
                SagerNet.stopService()
            }
            DataStore.serviceMode == "vpn" -> vpnConsent.launch(Unit)
            else -> SagerNet.startService()
        }
    }

    /** The state on the FAB, the stats bar, the phase label and the profiles page's strategy card. */
    fun changeState(state: BaseService.State, animate: Boolean = true) {
        DataStore.serviceState = state
        binding.fab.changeState(state, animate)
        binding.stats.changeState(state)
        refreshConfigurationProfileState()
        phaseJob?.cancel()
        if (state == BaseService.State.Connecting || state == BaseService.State.Stopping) {
            phaseJob = lifecycleScope.launch { showServicePhaseLabel(state, cancelling) }
        } else {
            binding.servicePhase.isVisible = false
            cancelling = false
        }
    }

    /** Snackbars sit above the connect button and the stats bar. */
    override fun snackbar(text: CharSequence): Snackbar {
        val root = binding.coordinator
        val fab = binding.fabContainer
        val stats = binding.statsRootFrame
        val margin = MainSnackbarLayoutPolicy.INSTANCE.anchorBottomMarginPx(
            root.height,
            fab.isVisible, fab.top.takeIf { fab.isLaidOut }, fab.height, dp2px(12),
            stats.isVisible, stats.top.takeIf { stats.isLaidOut }, stats.height, 0,
            dp2px(8), dp2px(8), dp2px(8),
        )
        val anchor = binding.snackbarAnchor
        (anchor.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.let {
            if (it.bottomMargin != margin) {
                it.bottomMargin = margin
                anchor.layoutParams = it
            }
        }
        return super.snackbar(text).setAnchorView(anchor)
    }

    /** A URL test through the running service: the latency in milliseconds. */
    suspend fun urlTest(): Int = withContext(Dispatchers.IO) {
        connection.service?.urlTest() ?: error(getString(R.string.not_connected))
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state)
        if (msg != null) snackbar(msg).show()
    }

    /** The selection or a balancer's member in use changed: the profiles page shows it. */
    override fun cbSelectorUpdate(id: Long) = refreshConfigurationProfileState()

    override fun onServiceConnected(service: ISagerNetService?) {
        val state = runCatching { BaseService.State.values()[service!!.state] }.getOrNull() ?: return
        changeState(state, animate = false)
    }

    override fun onServiceDisconnected() {
        changeState(BaseService.State.Idle, animate = false)
    }

    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /** The profiles page's rows take each profile's traffic as it grows (OnUpdatedLambda). */
    override suspend fun cbTrafficUpdate(batch: TrafficDataBatch) {
        val fragment = shownConfigurationFragment() ?: return
        for (page in fragment.adapter.groupFragments.values) {
            val adapter = page.adapter ?: continue
            page.lifecycleScope.launch(block = OnUpdatedLambda(batch.items, adapter, page))
        }
    }

    override fun cbSpeedUpdate(stats: SpeedDisplayData) {
        binding.stats.updateSpeed(stats.txRateProxy, stats.rxRateProxy)
    }

    override fun onResume() {
        super.onResume()
        isMainResumed = true
        MessageStore.INSTANCE.setCurrentActivity(this)
        if (pendingReloadSnackbar) {
            pendingReloadSnackbar = false
            if (DataStore.serviceState.canStop) snackbar(getString(R.string.need_reload)).apply {
                setAction(R.string.apply) { SagerNet.reloadService() }
                show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentPageId", currentPageId)
    }

    override fun onPause() {
        isMainResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        DataStore.configurationStore.unregisterChangeListener(this)
        phaseJob?.cancel()
        connection.disconnect(this)
        super.onDestroy()
    }
}

/** Handshake label only for AWG profiles; generic label otherwise / on lookup failure. */
private suspend fun MainActivity.showServicePhaseLabel(state: BaseService.State, cancelling: Boolean) {
    // If the caller is cancelled during this pause, the label is left untouched.
    delay(350)
    val phaseRes = if (state == BaseService.State.Stopping) {
        if (cancelling) R.string.ui_canceling else R.string.ui_disconnecting
    } else {
        val isAwg = withContext(Dispatchers.IO) {
            runCatching {
                val id = DataStore.selectedProxy
                // A missing profile or a null wgBean yields false, and so does any thrown error.
                SagerDatabase.proxyDao.getById(id)?.wgBean?.isAwg() == true
            }.getOrDefault(false)
        }
        if (isAwg) R.string.ui_handshake else R.string.connecting
    }
    binding.servicePhase.setText(phaseRes)
    binding.servicePhase.isVisible = true
}

/** Room under a page's last row for the connect button while the bottom bar is hidden. */
internal fun RecyclerView.updateBottomBarPadding() {
    clipToPadding = false
    updatePadding(bottom = if (DataStore.showBottomBar) 0 else dp2px(88))
}
