/*
 * Shows only the skip message, without the deleted count that batchDeleteFinish adds.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

/** Snackbar for skipped active profiles. */
internal fun batchDeleteSkipNotice(fragment: ConfigurationFragment) {
    fragment.safeSnackbar(R.string.batch_skip_active_profile)
}
