/*
 * Suspends the service instead of fully stopping it: cancels any pending connect, resets outbound
 * tracking, kills processes and drops the proxy, then posts Suspended with the matched label.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Smart auto-stop: cancel any pending connect, stop the processes and move the
 * service into the suspended state.
 */
internal suspend fun BaseService.Interface.smartAutoStop(
    fallbackTitle: String,
    matchedLabel: String,
) {
    try {
        val job = data.connectingJob
        // Cleared before cancelling, so later reads see no job.
        data.connectingJob = null
        if (job != null) {
            job.cancel()
            // Waits at most 3000 ms for the job; a timeout yields null and is only logged.
            val joined = withTimeoutOrNull(3000) { job.join() }
            if (joined == null) {
                Logs.w("SmartAutoStop: connectingJob cancel timed out after 3000ms")
            }
        }
    } catch (e: Throwable) {
        Logs.w("SmartAutoStop: connectingJob cancel error", e)
    }
    // Clear the end-to-end tracker.
    ActiveOutboundTracker.reset()
    // Created when missing so the suspended state can be posted at the end.
    if (data.notification == null) {
        @Suppress("DEPRECATION")
        data.notification = createNotification(fallbackTitle)
    }
    data.notification?.setListenPostSpeed(false)
    try {
        killProcesses()
    } catch (e: Throwable) {
        Logs.w("SmartAutoStop: killProcesses error", e)
    } finally {
        // Always clear the proxy, even if killing the processes failed.
        data.proxy = null
    }
    data.changeState(BaseService.State.Suspended)
    data.notification?.postSuspendedState(matchedLabel)
}
