/*
 * Hands a queried landing IP back to the StatsBar, doing all view work inside bar.runOnUi.
 */
package io.nekohasekai.sagernet.widget

import android.view.View
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.LandingIpInfo

// Shows a resolved landing IP, but only while the same profile is still connected and selected.
class StatsBarRefreshLandingIpLambda(
    val bar: StatsBar,
    val profileId: Long
) : (LandingIpInfo) -> Unit {
    override fun invoke(info: LandingIpInfo) {
        bar.runOnUi {
            // The checks run when the posted block executes, so a result for a profile that was
            // switched or disconnected in the meantime changes nothing.
            if (DataStore.serviceState.connected && DataStore.showLandingIp &&
                profileId == DataStore.currentProfile && profileId == DataStore.selectedProxy
            ) {
                val line = "${info.countryFlag} ${info.countryCode} ${info.ip}"
                bar.statusIpText.text = line
                bar.statusIpText.visibility = View.VISIBLE
                bar.modernIpText?.text = line
            }
        }
    }
}
