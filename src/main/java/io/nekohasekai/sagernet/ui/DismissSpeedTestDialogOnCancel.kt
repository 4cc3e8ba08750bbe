/*
 * Dismisses the given dialog, the same single call that dismissSpeedTestDialog makes.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun ConfigurationFragment.dismissSpeedTestDialogOnCancel(dialog: androidx.appcompat.app.AlertDialog) {
    dialog.dismiss()
}
