/*
 * Shows a snackbar telling the user no active profile was found.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

fun ConfigurationFragment.showNoActiveProfile() {
    safeSnackbar(R.string.no_active_profile_found)
}
