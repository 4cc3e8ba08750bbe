/*
 * Asks the user to confirm an import by listing the parsed proxies in a dialog. Only the confirm
 * button starts the import, and it runs off the main thread.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

private fun previewLine(bean: AbstractBean): CharSequence =
    "\u2022 [${bean.javaClass.simpleName.removeSuffix("Bean")}] ${bean.displayName()}"

fun ConfigurationFragment.showImportPreview(proxies: List<AbstractBean>) {
    // At most eight lines are listed, so with 11 proxies the message ends with "... (+3)".
    val message = proxies.take(8).joinToString("\n") { previewLine(it) } +
            if (proxies.size > 8) "\n... (+${proxies.size - 8})" else ""
    // With no fragment context and no current activity, no dialog is shown and nothing is
    // imported.
    val ctx = this.context ?: MessageStore.INSTANCE.currentActivity
    ctx?.let { c ->
        MaterialAlertDialogBuilder(c)
            .setTitle(c.getString(R.string.import_preview_title, proxies.size))
            .setMessage(message)
            .setPositiveButton(R.string.import_preview_confirm) { _, _ ->
                runOnDefaultDispatcher { import(proxies) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
