/*
 * Asks the user whether to import a subscription group. It switches the main screen to the groups
 * destination and shows a confirm dialog naming the subscription. Cancel only closes the dialog.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

internal suspend fun MainActivity.showImportSubscriptionDialog(
    name: String,
    group: ProxyGroup,
) = onMainDispatcher {
    displayFragmentWithId(R.id.nav_group)
    MaterialAlertDialogBuilder(this@showImportSubscriptionDialog)
        .setTitle(R.string.subscription_import)
        .setMessage(getString(R.string.subscription_import_message, name))
        .setPositiveButton(R.string.yes) { _, _ ->
            runOnDefaultDispatcher {
                importSubscriptionGroup(this@showImportSubscriptionDialog, group)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
