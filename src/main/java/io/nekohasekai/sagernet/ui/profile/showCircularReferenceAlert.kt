/*
 * Shows a dialog whose only button closes it; neither proxyList nor any stored setting changes.
 */
package io.nekohasekai.sagernet.ui.profile

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R

/**
 * Warning dialog for a rejected (circular-reference) selection.
 */
internal fun BalancerSettingsActivity.showCircularReferenceAlert() {
    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.circular_reference)
        .setMessage(R.string.circular_reference_sum)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
