/*
 * Shows the same no-active-profile snackbar message as showNoActiveProfile.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

fun ConfigurationFragment.showNoActiveProfileAgain() {
    safeSnackbar(R.string.no_active_profile_found)
}
