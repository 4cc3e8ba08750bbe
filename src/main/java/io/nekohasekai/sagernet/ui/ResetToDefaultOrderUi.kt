/*
 * Shows a finished order reset: puts the reloaded group in place, reloads the profiles, leaves
 * reorder mode and confirms with a snackbar.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationAdapter

internal fun resetToDefaultOrderUi(
    currentFrag: GroupFragment,
    latest: ProxyGroup,
    ad: ConfigurationAdapter,
    fragment: ConfigurationFragment
) {
    // Assigned before the reload, so the reload runs with the reset group in place.
    currentFrag.proxyGroup = latest
    ad.reloadProfiles()
    if (fragment.isReorderMode()) {
        fragment.exitReorderMode(true)
    }
    fragment.safeSnackbar(R.string.reset_order_done_toast)
}
