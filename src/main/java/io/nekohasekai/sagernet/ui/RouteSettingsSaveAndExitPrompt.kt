/*
 * Shows a confirmation dialog on top of RouteSettingsActivity. Tapping the positive button runs
 * saveAndExit(true) on the default dispatcher. Cancel only closes the dialog.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

suspend fun RouteSettingsActivity.confirmSaveAndExit() {
    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.rr_invalid)
        .setMessage(R.string.rr_empty)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher { saveAndExit(true) }
        }
        .show()
}
