/*
 * Applies a parsed Throne desktop backup according to the user's toggles, then restarts the whole
 * app. Any failure is logged and the parsed backup's database file is deleted.
 * ThroneImportFailureAction then closes the dialog and reports the error on the main thread.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.nekohasekai.sagernet.database.ThroneDesktopBackupImporter
import io.nekohasekai.sagernet.databinding.LayoutImportBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.triggerFullRestart

/**
 * "Import" button action for the Throne backup. Reads the toggle states from [binding] and
 * runs the import. On success it triggers a full app restart; on failure it logs the error,
 * deletes the backup's database file and shows the error in the main dispatcher.
 */
internal class ThroneImportAction(
    private val parsed: ThroneDesktopBackupImporter.ParsedBackup,
    private val binding: LayoutImportBinding,
    private val fragment: BackupFragment,
    private val dialog: AlertDialog,
    private val activity: FragmentActivity,
) {

    suspend fun execute() {
        try {
            // A category is imported only when its toggle is ticked and the parsed backup has that
            // data. For example, a ticked rules toggle with hasRoutes false imports no routes.
            val importProfiles = binding.backupConfigurations.isChecked && parsed.hasProfiles
            val importRoutes = binding.backupRules.isChecked && parsed.hasRoutes
            val importSettings = binding.backupSettings.isChecked && parsed.hasSettings
            ThroneDesktopBackupImporter.import(
                parsed = parsed,
                importProfiles = importProfiles,
                importRoutes = importRoutes,
                importSettings = importSettings,
            )
            fragment.requireContext().triggerFullRestart()
        } catch (e: Throwable) {
            Logs.w(e)
            // Catching Throwable sends errors as well as exceptions here. The database file is
            // deleted only on this failure path, never after a successful import.
            parsed.dbFile.delete()
            onMainDispatcher { ThroneImportFailureAction(dialog, activity, e).execute() }
        }
    }
}
