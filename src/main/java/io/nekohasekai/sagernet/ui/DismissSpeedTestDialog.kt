/*
 * Closes the given AlertDialog, and is meant to be called on the main dispatcher; the member form
 * closes the given speed test dialog and touches no other state.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog

/**
 * Main-dispatcher helper: dismiss the speed-test progress dialog.
 */
suspend fun dismissSpeedTestDialog(dialog: AlertDialog) {
    dialog.dismiss()
}

internal suspend fun ConfigurationFragment.dismissSpeedTestDialog(dialog: androidx.appcompat.app.AlertDialog) {
    dialog.dismiss()
}
