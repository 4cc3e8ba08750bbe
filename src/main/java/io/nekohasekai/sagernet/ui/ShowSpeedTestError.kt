/*
 * Shows the exception's readable message in a snackbar, then closes the speed test dialog.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.snackbar

internal suspend fun ConfigurationFragment.showSpeedTestError(
    e: Exception,
    dialog: androidx.appcompat.app.AlertDialog,
) {
    snackbar(e.getReadableMessage()).show()
    dialog.dismiss()
}
