/*
 * Updates the main activity or the running service when a preference key changes. Each key has its
 * own branch, and null or unknown keys do nothing. Nothing runs once the activity is finishing or
 * destroyed. Changes that need a service reload show a snackbar at once, or set
 * pendingReloadSnackbar when the main screen is not resumed.
 */
package io.nekohasekai.sagernet.ui

import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.clearCache
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider
import io.nekohasekai.sagernet.widget.refreshLandingIp
import kotlinx.coroutines.launch

internal fun MainActivity.applyPreferenceChange(key: String?) {
    if (isDestroyed || isFinishing) return
    when (key) {
        "serviceMode" -> onBinderDied()
        "profileId" -> {
            refreshConfigurationProfileState()
            runOnDefaultDispatcher {
                OwnBoxWidgetProvider.updateWidgets(applicationContext)
            }
            LandingIpManager.clearCache(true)
            binding.stats.resetAutoTestBackoff()
            if (DataStore.serviceState.connected) {
                val selectedProxy = DataStore.selectedProxy
                // A selected proxy that differs from the current profile means a switch is still
                // pending, so the stats are reset instead of testing the old profile. Otherwise
                // the landing IP and the connection are tested again.
                if (selectedProxy > 0L && selectedProxy != DataStore.currentProfile) {
                    binding.stats.resetForPendingSwitch()
                } else {
                    if (DataStore.showLandingIp) lifecycleScope.launch { binding.stats.refreshLandingIp(true, false) }
                    binding.stats.testConnection(true)
                }
            }
        }

        "enableConnectionsMonitor", "enableClashAPI" -> {
            refreshNavMenu(DataStore.enableClashAPI, DataStore.enableConnectionsMonitor)
        }

        "bypassMode", "proxyApps", "individual" -> {
            if (DataStore.serviceState.canStop) {
                if (isMainResumed) {
                    snackbar(getString(R.string.need_reload)).apply {
                        setAction(R.string.apply) { SagerNet.reloadService() }
                        show()
                    }
                } else {
                    pendingReloadSnackbar = true
                }
            }
        }

        "smartAutoStop", "smartAutoStopNetworks" -> {
            // Apply smart auto stop settings to the running service
            if (DataStore.serviceState != BaseService.State.Stopped &&
                DataStore.serviceState != BaseService.State.Idle) {
                SagerNet.refreshSmartAutoStop()
            }
        }

        "showLandingIp" -> binding.stats.refreshDisplay()

        "showBottomBar" -> {
            syncMainControls(showBottomBar = DataStore.showBottomBar, animateModeSwap = true)
            val currentFragment = currentMainFragment
                ?: supportFragmentManager.findFragmentById(R.id.fragment_holder)
            when (currentFragment) {
                is GroupFragment -> currentFragment.updateBottomPadding()
                is RouteFragment -> currentFragment.updateBottomPadding()
            }
        }

        "bottomBarStyle" -> {
            applyBottomBarLayoutStyle()
        }
    }
}
