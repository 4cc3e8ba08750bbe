/*
 * Shows a snackbar saying the active profile's group is disabled.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

fun ConfigurationFragment.showActiveProfileGroupDisabled() {
    safeSnackbar(R.string.active_profile_group_disabled)
}
