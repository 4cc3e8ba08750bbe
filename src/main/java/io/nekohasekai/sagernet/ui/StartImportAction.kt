/*
 * Shows the confirmation dialog for importing a parsed JSON backup and returns it once shown.
 * Toggles for profiles, rules or settings are hidden when the JSON lacks that data. On confirm it
 * stops the service and shows a progress dialog that cannot be cancelled. It then runs
 * startImportJob on the default dispatcher with the JSON, the toggle binding, that progress dialog
 * and the activity. Cancel closes the dialog without stopping anything.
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
 * Confirms an import: inflates the import dialog from [json], hides toggles whose data is
 * absent, and on confirm shows the progress dialog then kicks off [startImportJob] on a
 * background thread.
 *
 * Returns the shown dialog.
 */
internal class StartImportAction(
    private val fragment: BackupFragment,
    private val json: JSONObject,
    private val activity: FragmentActivity,
) {

    suspend fun execute(): AlertDialog {
        val binding = LayoutImportBinding.inflate(fragment.layoutInflater)
        // Profile presence depends on BackupCodec.resolveProfilesKey returning non-null, while
        // rules and settings need their literal keys. For example, a JSON with no "rules" key
        // hides the rules toggle.
        if (BackupCodec.resolveProfilesKey(json) == null) binding.backupConfigurations.visibility = View.GONE
        if (!json.has("rules")) binding.backupRules.visibility = View.GONE
        if (!json.has("settings")) binding.backupSettings.visibility = View.GONE
        // The caller receives the dialog after show(), so it can keep or dismiss it.
        return MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.backup_import)
            .setView(binding.root)
            .setPositiveButton(R.string.backup_import) { _, _ ->
                SagerNet.stopService()
                val confirmationBinding = LayoutProgressBinding.inflate(fragment.layoutInflater)
                confirmationBinding.content.text = fragment.getString(R.string.backup_importing)
                val confirmationDialog = AlertDialog.Builder(fragment.requireContext())
                    .setView(confirmationBinding.root)
                    .setCancelable(false)
                    .show()
                runOnDefaultDispatcher {
                    startImportJob(fragment, json, binding, confirmationDialog, activity)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
