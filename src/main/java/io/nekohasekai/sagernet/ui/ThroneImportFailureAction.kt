/*
 * Closes the given dialog first, then reports the throwable's readable message to the activity
 * through MessageStore, ending a failed Throne backup import.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.nekohasekai.sagernet.ktx.getReadableMessage

/** Runs on the main thread when importing the Throne backup throws. */
internal class ThroneImportFailureAction(
    private val dialog: AlertDialog,
    private val activity: FragmentActivity,
    private val e: Throwable,
) {

    fun execute() {
        dialog.dismiss()
        MessageStore.showMessage(activity, e.getReadableMessage())
    }
}
