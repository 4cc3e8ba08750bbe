/*
 * Shows a failed configuration import as a snackbar on the fragment, worded from the exception's
 * readable message.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Shows an error when configuration import fails.
 */
internal fun showImportError(fragment: ConfigurationFragment, exception: Exception) {
    fragment.safeSnackbar(exception.getReadableMessage())
}
