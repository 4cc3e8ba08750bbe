/*
 * Offers a restore of a backup held as JSON, but only if the fragment is still attached. It builds
 * a dialog of category toggles and hides each category the JSON has no data for. Cancelling only
 * closes the dialog. Confirming stops the service and shows a progress dialog. It then passes the
 * JSON, the toggle binding and that progress dialog to restoreWebDavImport on the default
 * dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.databinding.LayoutImportBinding
import io.nekohasekai.sagernet.databinding.LayoutProgressBinding
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.BackupCodec
import org.json.JSONObject

/**
 * "Import" button action for a backup restored from WebDAV. Inflates the import dialog,
 * hides toggles whose data is absent from [json], and on confirm delegates to
 * [restoreWebDavImport] with the confirmation progress dialog.
 */
internal class RestoreWebDavAction(
    private val fragment: BackupFragment,
    private val activity: FragmentActivity,
    private val json: JSONObject,
) {

    suspend fun execute() {
        // The fragment may have been detached in the meantime.
        if (!fragment.isAdded) {
            // The message goes through the activity because the fragment's requireContext and
            // layoutInflater cannot be used once it is detached.
            MessageStore.showMessage(activity, R.string.restore_cancelled)
            return
        }
        val importBinding = LayoutImportBinding.inflate(fragment.layoutInflater)
        // Profiles count as present whenever BackupCodec.resolveProfilesKey finds a key, while
        // rules and settings need the literal keys "rules" and "settings".
        if (BackupCodec.resolveProfilesKey(json) == null) importBinding.backupConfigurations.visibility = View.GONE
        if (!json.has("rules")) importBinding.backupRules.visibility = View.GONE
        if (!json.has("settings")) importBinding.backupSettings.visibility = View.GONE
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.backup_import)
            .setView(importBinding.root)
            .setPositiveButton(R.string.backup_import) { _, _ ->
                SagerNet.stopService()
                // The service has just been stopped, and the progress dialog cannot be cancelled,
                // so the user cannot dismiss it while the import runs.
                val confirmationBinding = LayoutProgressBinding.inflate(fragment.layoutInflater)
                confirmationBinding.content.text = fragment.getString(R.string.backup_importing)
                val confirmationDialog = AlertDialog.Builder(fragment.requireContext())
                    .setView(confirmationBinding.root)
                    .setCancelable(false)
                    .show()
                // The restore runs off the main thread and gets the same importBinding, so it sees
                // the toggle states the user chose.
                runOnDefaultDispatcher {
                    restoreWebDavImport(fragment, activity, json, importBinding, confirmationDialog)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
