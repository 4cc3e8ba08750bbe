/*
 * Reads which backup categories are ticked and builds the backup bytes from them with doBackup,
 * storing the result on the fragment. It writes those bytes to a JSON file in the cache directory,
 * named with the current local time. It then passes that file to showExportedBackup on the main
 * dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.databinding.LayoutBackupBinding
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import java.io.File
import java.util.Date

/**
 * "Export backup" button action. Builds the backup bytes from the toggle states in
 * [binding] and writes them to a timestamped .json file in the cache dir.
 */
internal class ExportBackupAction(
    private val fragment: BackupFragment,
    private val binding: LayoutBackupBinding,
) {

    suspend fun execute() {
        val configurations = binding.backupConfigurations.isChecked
        val rules = binding.backupRules.isChecked
        val settings = binding.backupSettings.isChecked
        // The bytes are stored on the fragment first, so the written file and fragment.backupData
        // always hold the same export.
        fragment.backupData = fragment.doBackup(configurations, rules, settings)

        app.cacheDir.mkdirs()
        val exportFile = File(app.cacheDir, "OwnBox_backup_${Date().toLocaleString().replace('/', '-')}.json")
        exportFile.writeBytes(fragment.backupData!!)

        onMainDispatcher {
            showExportedBackup(fragment, exportFile)
        }
    }
}
