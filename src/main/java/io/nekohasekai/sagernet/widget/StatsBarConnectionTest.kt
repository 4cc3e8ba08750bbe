/*
 * Runs a URL test through MainActivity and applies the result on the main thread only if seq still
 * equals latencyTestSeq, so a newer test turns an older result into a no-op. A latency above zero
 * is stored with its time, clears the silent-failure time and updates the cached duration. Zero, a
 * negative latency or an exception records the failure time and shows the fail text. In silent
 * mode, an earlier good latency stays on screen, and only non-silent exceptions raise a snackbar.
 */
package io.nekohasekai.sagernet.widget

import android.os.SystemClock
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.updateCachedDuration
import io.nekohasekai.sagernet.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StatsBar.runConnectionTest(seq: Int, activity: MainActivity, silent: Boolean) {
    try {
        val latency = activity.urlTest()
        withContext(Dispatchers.Main) {
            if (seq != latencyTestSeq) return@withContext
            isTestingRealLatency = false
            
            if (currentState != BaseService.State.Connected && !DataStore.serviceState.connected) return@withContext
            
            if (latency > 0) {
                lastMeasuredLatency = latency
                lastMeasureTime = SystemClock.elapsedRealtime()
                lastSilentTestFailTime = 0L
                LandingIpManager.updateCachedDuration(latency)
                updateStatusViews(latency)
            } else {
                lastSilentTestFailTime = SystemClock.elapsedRealtime()
                // For example, a silent failure with lastMeasuredLatency 120 keeps 120 displayed,
                // while a silent failure with 0 or -1 still shows the fail text.
                if (!silent || lastMeasuredLatency <= 0) {
                    lastMeasuredLatency = -1
                    updateStatusViews(text = app.getText(R.string.connection_test_fail))
                }
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it propagates instead of being reported as a test error.
        if (e is kotlinx.coroutines.CancellationException) throw e
        withContext(Dispatchers.Main) {
            if (seq != latencyTestSeq) return@withContext
            isTestingRealLatency = false
            if (currentState != BaseService.State.Connected && !DataStore.serviceState.connected) return@withContext
            
            lastSilentTestFailTime = SystemClock.elapsedRealtime()
            Logs.w("testConnection error: $e")
            if (!silent || lastMeasuredLatency <= 0) {
                lastMeasuredLatency = -1
                updateStatusViews(text = app.getText(R.string.connection_test_fail))
                if (!silent) activity.snackbar(app.getString(R.string.connection_test_error, e.getReadableMessage())).show()
            }
        }
    }
}
