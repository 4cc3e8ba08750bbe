/*
 * Closes the given AlertDialog, and is meant to be called on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog

/**
 * Main-dispatcher helper: dismiss the speed-test progress dialog.
 */
suspend fun dismissSpeedTestDialog(dialog: AlertDialog) {
    dialog.dismiss()
}
