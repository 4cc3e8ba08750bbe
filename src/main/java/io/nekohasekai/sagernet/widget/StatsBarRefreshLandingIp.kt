/*
 * Gates a landing IP query on the service state, the show setting, and the current profile
 * matching the selected proxy. The query runs through LandingIpManager with a callback that sets
 * the text. Afterward the same conditions are checked again before button visibility is touched.
 * Failures meaning another query won, one is running, or backoff is active are ignored, and other
 * failures are logged. A successful query with no measured latency starts a silent connection
 * test.
 */
package io.nekohasekai.sagernet.widget

import android.view.View
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.queryLandingIp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Queries the landing IP of the current profile and updates the status views.
 * A forced auto-refresh waits briefly before querying.
 */
suspend fun StatsBar.refreshLandingIp(forceRefresh: Boolean, isAutoRefresh: Boolean) {
    if (forceRefresh && isAutoRefresh) {
        delay(350L)
    }

    // Either the bar's own state or the stored service state counts as connected.
    if (currentState != BaseService.State.Connected && !DataStore.serviceState.connected) return
    if (!DataStore.showLandingIp) return

    val currentId = DataStore.currentProfile
    if (currentId <= 0L || currentId != DataStore.selectedProxy) return

    val result = LandingIpManager.queryLandingIp(
        expectedProfileId = currentId,
        forceRefresh = forceRefresh,
        isAutoRefresh = isAutoRefresh,
        StatsBarRefreshLandingIpLambda(this, currentId)
    )

    // The query suspends, so the profile or connection may have changed by now; a stale result
    // leaves the views alone.
    if (!DataStore.serviceState.connected || currentId != DataStore.currentProfile ||
        currentId != DataStore.selectedProxy) {
        return
    }

    if (!DataStore.showLandingIp) {
        btnIpDetail?.visibility = View.GONE
        statusIpText.visibility = View.GONE
        updateStatusViews()
        return
    }

    result.onSuccess {
        btnIpDetail?.visibility = View.VISIBLE
        updateStatusViews()
    }

    result.onFailure { e ->
        if (e is CancellationException ||
            e.message == "Landing IP query superseded" ||
            e.message == "Landing IP query already in progress" ||
            e.message == "Landing IP auto-refresh in backoff"
        ) {
            return
        }

        Logs.w(e)
        btnIpDetail?.visibility = View.VISIBLE
        updateStatusViews()
    }

    if (result.isSuccess && lastMeasuredLatency <= 0 && !isTestingRealLatency) {
        testConnection(silent = true)
    }
}
