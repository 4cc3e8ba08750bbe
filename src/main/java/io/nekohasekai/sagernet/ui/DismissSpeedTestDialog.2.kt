/*
 * Closes the given speed test dialog and touches no other state.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun ConfigurationFragment.dismissSpeedTestDialog(dialog: androidx.appcompat.app.AlertDialog) {
    dialog.dismiss()
}
