/*
 * Ends a speed test. It zeroes the displayed and notified speeds, clears the live rows and reloads
 * every group, then drops the dialog reference, the notification and the hidden flag.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.SpeedDisplayData

internal suspend fun ConfigurationFragment.finishSpeedTest(dialog: androidx.appcompat.app.AlertDialog) {
    (activity as? MainActivity)?.binding?.stats?.updateSpeed(0, 0)
    try {
        (activity as? MainActivity)?.connection?.service?.postNotificationSpeed(
            SpeedDisplayData(0L, 0L, 0L, 0L, 0L, 0L),
        )
    } catch (_: Exception) {
    }
    adapter.groupFragments.values.forEach { fragment ->
        fragment.adapter?.clearSpeedTestLive()
        fragment.adapter?.reloadProfiles()
    }
    // The field is cleared only when it still holds this dialog, so a different stored dialog
    // stays in place.
    if (speedTestDialog === dialog) {
        speedTestDialog = null
    }
    speedTestNotification?.updateNotification(0, 0, true)
    speedTestNotification?.cancel()
    speedTestNotification = null
    speedTestHidden = false
}
