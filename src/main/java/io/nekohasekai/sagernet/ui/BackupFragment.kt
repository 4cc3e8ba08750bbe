/*
 * The backup page of the settings: pick configurations (groups and profiles), rules and settings,
 * then export them to a file the user chooses, share them, import a file chosen with the system
 * picker, back them up to or restore them from WebDAV (server set on WebdavSettingsActivity), or
 * import a desktop client's backup archive. A backup is one JSON object: "version", "groups" and
 * "profiles" (each profile's bean in base64), "rules" (BackupCodec's rule objects) and "settings"
 * (key, valueType, value; sensitive keys left out as BackupCodec says). An import stops the
 * service, replaces what it imports and restarts the app.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.ThroneDesktopBackupImporter
import io.nekohasekai.sagernet.database.preference.KeyValuePair
import io.nekohasekai.sagernet.databinding.LayoutBackupBinding
import io.nekohasekai.sagernet.databinding.LayoutImportBinding
import io.nekohasekai.sagernet.databinding.LayoutProgressBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.ktx.triggerFullRestart
import io.nekohasekai.sagernet.utils.BackupCodec
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The page's layout comes from the Fragment constructor and is bound in onViewCreated. The three
 * result launchers are field initializers, so they are registered while the fragment is being
 * constructed, before it is created, as registerForActivityResult requires.
 */
class BackupFragment : Fragment(R.layout.layout_backup) {

    /** The bytes of the last export, written to the file the user picks. */
    var backupData: ByteArray? = null

    private lateinit var binding: LayoutBackupBinding

    /**
     * The callback reads backupData when the result comes back, so backupData must be set before
     * this launcher starts. Nothing is written when the user cancels the picker (uri is null) or
     * when there is no data. The write runs on the default dispatcher, and any failure, including
     * a null stream, ends in the snackbar.
     */
    internal val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val data = backupData
        if (uri != null && data != null) runOnDefaultDispatcher {
            try {
                // openOutputStream can return null; the NullPointerException from !! lands in the
                // catch below like any other write error.
                app.contentResolver.openOutputStream(uri)!!.use { it.write(data) }
                safeSnackbar(R.string.backup_exported)
            } catch (e: Exception) {
                Logs.w(e)
                safeSnackbar(e.readableMessage)
            }
        }
    }

    /**
     * The file is read and parsed off the main thread; a cancelled picker gives a null uri and
     * nothing happens.
     */
    private val importFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runOnDefaultDispatcher { readBackupFile(uri) }
    }

    /**
     * Same flow as importFile, but the chosen file goes to the desktop-archive parser instead of
     * the JSON reader.
     */
    private val importThrone = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runOnDefaultDispatcher { readThroneBackup(uri) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutBackupBinding.bind(view)
        binding.actionExport.setOnClickListener {
            // The export action is built and run on the default dispatcher with this fragment and
            // its binding.
            runOnDefaultDispatcher { ExportBackupAction(this@BackupFragment, binding).execute() }
        }
        binding.actionShare.setOnClickListener {
            runOnDefaultDispatcher { shareBackup() }
        }
        // Any MIME type may be picked; whether the file is a backup is only decided when
        // JSONObject parses it.
        binding.actionImportFile.setOnClickListener { startFilesForResult(importFile, "*/*") }
        binding.actionImportThroneDesktop.setOnClickListener { startFilesForResult(importThrone, "*/*") }
        binding.webdavSettings.setOnClickListener {
            startActivity(Intent(requireContext(), WebdavSettingsActivity::class.java))
        }
        binding.backupToWebdav.setOnClickListener {
            // The three checkbox states are read here on the main thread, so the background block
            // works on plain booleans and does not touch views.
            val configurations = binding.backupConfigurations.isChecked
            val rules = binding.backupRules.isChecked
            val settings = binding.backupSettings.isChecked
            runOnDefaultDispatcher {
                try {
                    val data = doBackup(configurations, rules, settings)
                    // upload returns a name that the success message shows; any exception from
                    // backup or upload becomes a snackbar instead.
                    val name = WebdavBackup.upload(data)
                    safeSnackbar(getString(R.string.webdav_backup_done, name))
                } catch (e: Exception) {
                    Logs.w(e)
                    safeSnackbar(e.readableMessage)
                }
            }
        }
        binding.restoreFromWebdav.setOnClickListener {
            // The activity is captured on the main thread before the coroutine starts, because the
            // fragment may be detached by the time the download finishes.
            val activity = requireActivity()
            runOnDefaultDispatcher {
                try {
                    val json = WebdavBackup.download()
                    // The downloaded JSON is handed to RestoreWebDavAction on the main dispatcher.
                    onMainDispatcher { RestoreWebDavAction(this@BackupFragment, activity, json).execute() }
                } catch (e: Exception) {
                    Logs.w(e)
                    safeSnackbar(e.readableMessage)
                }
            }
        }
    }

    /**
     * Each section is added only when its flag is set, so with all three false the output is just
     * {"version": 1}. Groups and profiles always travel together, so every profile's groupId
     * refers to a group in the same file. The JSON is indented by two spaces and encoded as UTF-8.
     */
    fun doBackup(configurations: Boolean, rules: Boolean, settings: Boolean): ByteArray {
        val out = JSONObject().put("version", BACKUP_VERSION)
        if (configurations) {
            out.put("groups", JSONArray().apply { SagerDatabase.groupDao.allGroups().forEach { put(groupToJson(it)) } })
            out.put("profiles", JSONArray().apply { SagerDatabase.proxyDao.getAll().forEach { put(profileToJson(it)) } })
        }
        if (rules) {
            out.put("rules", JSONArray().apply { SagerDatabase.rulesDao.allRules().forEach { put(BackupCodec.ruleToJson(it)) } })
        }
        if (settings) {
            // Defaults are filled in first, then the sensitive keys are removed. A setting that
            // was never changed is therefore still exported with its default value.
            val exportable = BackupCodec.filterExportableSettings(
                BackupCodec.exportSettingsWithDefaults(DataStore.configurationStore.all())
            )
            out.put("settings", JSONArray().apply {
                exportable.forEach { put(JSONObject().put("key", it.key).put("valueType", it.valueType).put("value", it.value)) }
            })
        }
        return out.toString(2).toByteArray()
    }

    /** Exports into the cache and offers the file to other apps. */
    private suspend fun shareBackup() {
        // The parts chosen on screen decide what is shared, the same way as for a file export.
        val data = doBackup(
            binding.backupConfigurations.isChecked, binding.backupRules.isChecked, binding.backupSettings.isChecked,
        )
        // The fixed name under cache/backup means each share overwrites the previous file.
        val dir = File(app.cacheDir, "backup").apply { mkdirs() }
        val file = File(dir, "OwnBox_backup.json")
        file.writeBytes(data)
        onMainDispatcher {
            // If the fragment was detached while the file was being written, nothing is shared.
            val context = context ?: return@onMainDispatcher
            // The authority is the package name plus ".cache"; FileProvider needs a provider with
            // that authority whose paths cover the cache directory.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.cache", file)
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    getString(R.string.action_share),
                )
            )
        }
    }

    private suspend fun readBackupFile(uri: Uri) {
        // A detached fragment ends the read before the file is opened.
        val activity = activity ?: return
        try {
            // The whole file is read into memory and decoded as UTF-8.
            val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
            // Text that is not a JSON object throws here and ends in the "invalid file" snackbar,
            // so no import dialog opens.
            val json = JSONObject(text)
            onMainDispatcher { StartImportAction(this@BackupFragment, json, activity).execute() }
        } catch (e: Exception) {
            Logs.w(e)
            safeSnackbar(getString(R.string.backup_invalid_file, e.readableMessage))
        }
    }

    private suspend fun readThroneBackup(uri: Uri) {
        val activity = activity ?: return
        // A parse failure shows the error and returns, so the dialog below only appears for an
        // archive that parsed.
        val parsed = try {
            app.contentResolver.openInputStream(uri)!!.use { ThroneDesktopBackupImporter.parse(it) }
        } catch (e: Exception) {
            Logs.w(e)
            safeSnackbar(getString(R.string.backup_invalid_file, e.readableMessage))
            return
        }
        onMainDispatcher {
            val importBinding = LayoutImportBinding.inflate(layoutInflater)
            // The option for each part the archive does not contain is hidden, so the user cannot
            // pick that part.
            if (!parsed.hasProfiles) importBinding.backupConfigurations.visibility = View.GONE
            if (!parsed.hasRoutes) importBinding.backupRules.visibility = View.GONE
            if (!parsed.hasSettings) importBinding.backupSettings.visibility = View.GONE
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.action_import_throne_desktop)
                .setView(importBinding.root)
                .setPositiveButton(R.string.backup_import) { _, _ ->
                    SagerNet.stopService()
                    val progress = LayoutProgressBinding.inflate(layoutInflater)
                    progress.content.text = getString(R.string.backup_importing)
                    // The progress dialog cannot be cancelled by the user; it stays up until code
                    // dismisses it.
                    val dialog = AlertDialog.Builder(requireContext())
                        .setView(progress.root)
                        .setCancelable(false)
                        .show()
                    runOnDefaultDispatcher {
                        ThroneImportAction(parsed, importBinding, this@BackupFragment, dialog, activity).execute()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> parsed.dbFile.delete() }
                .show()
        }
    }

    companion object {
        /**
         * Written as "version" at the top of every backup doDackup builds.
         */
        const val BACKUP_VERSION = 1

        /**
         * NO_WRAP keeps the base64 free of line breaks, so it stays one JSON string; unb64 decodes
         * with the same flag.
         */
        private fun b64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

        private fun unb64(text: String) = Base64.decode(text, Base64.NO_WRAP)

        /**
         * A null name is written as JSONObject.NULL, so the key is always present and
         * groupFromJson can tell null apart with isNull. subscription is written only when the
         * converter returns bytes.
         */
        internal fun groupToJson(group: ProxyGroup) = JSONObject().apply {
            put("id", group.id)
            put("userOrder", group.userOrder)
            put("ungrouped", group.ungrouped)
            put("name", group.name ?: JSONObject.NULL)
            put("type", group.type)
            put("order", group.order)
            put("frontProxy", group.frontProxy)
            put("landingProxy", group.landingProxy)
            SagerDatabase.Converters.fromSubscription(group.subscription)?.let { put("subscription", b64(it)) }
        }

        /**
         * Only id is required; getLong throws when it is missing. The rest fall back to opt
         * defaults, so {"id":3} gives userOrder 0, type 0, order 0, no name and no subscription.
         */
        internal fun groupFromJson(json: JSONObject) = ProxyGroup(
            id = json.getLong("id"),
            userOrder = json.optLong("userOrder"),
            ungrouped = json.optBoolean("ungrouped"),
            name = if (json.isNull("name")) null else json.optString("name"),
            type = json.optInt("type"),
            subscription = json.optString("subscription").takeIf { it.isNotEmpty() }
                ?.let { SagerDatabase.Converters.toSubscription(unb64(it)) },
            order = json.optInt("order"),
            frontProxy = json.optLong("frontProxy"),
            landingProxy = json.optLong("landingProxy"),
        )

        internal fun profileToJson(profile: ProxyEntity) = JSONObject().apply {
            put("id", profile.id)
            put("groupId", profile.groupId)
            put("type", profile.type)
            put("userOrder", profile.userOrder)
            put("bean", b64(profile.beanData))
        }

        /**
         * id, groupId, type and bean are required and throw when missing, which aborts the whole
         * import; only userOrder defaults to 0.
         */
        internal fun profileFromJson(json: JSONObject) = ProxyEntity(
            id = json.getLong("id"),
            groupId = json.getLong("groupId"),
            type = json.getInt("type"),
            userOrder = json.optLong("userOrder"),
            beanData = unb64(json.getString("bean")),
        )

        /**
         * Replaces each chosen part that [json] holds: groups and profiles, rules, settings (the
         * sensitive settings on this device are kept, BackupCodec.settingsForRestore).
         */
        internal fun importBackup(json: JSONObject, configurations: Boolean, rules: Boolean, settings: Boolean) {
            // The key holding the profiles comes from BackupCodec; when it returns null,
            // configurations are skipped even when that part is ticked.
            val profilesKey = BackupCodec.resolveProfilesKey(json)
            if (configurations && profilesKey != null) {
                val groups = json.optJSONArray("groups") ?: JSONArray()
                val profiles = json.getJSONArray(profilesKey)
                // Both tables are emptied and refilled in one Room transaction. An exception rolls
                // the transaction back, so a bad entry leaves the old groups and profiles in
                // place.
                SagerDatabase.instance.runInTransaction {
                    SagerDatabase.proxyDao.reset()
                    SagerDatabase.groupDao.reset()
                    // The ids stored in the backup are kept, so each profile's groupId still
                    // refers to its group.
                    for (i in 0 until groups.length()) SagerDatabase.groupDao.createGroup(groupFromJson(groups.getJSONObject(i)))
                    for (i in 0 until profiles.length()) SagerDatabase.proxyDao.addProxy(profileFromJson(profiles.getJSONObject(i)))
                }
            }
            if (rules && json.has("rules")) {
                // The rules are decoded before the transaction starts, so a decode error leaves
                // the current rules untouched.
                val decoded = BackupCodec.decodeRules(json.getJSONArray("rules")) { BackupCodec.ruleFromJson(JSONObject(it)) }
                SagerDatabase.instance.runInTransaction {
                    SagerDatabase.rulesDao.reset()
                    SagerDatabase.rulesDao.insert(decoded)
                }
            }
            if (settings && json.has("settings")) {
                val array = json.getJSONArray("settings")
                // Each item needs key, valueType and value; the value is read as a string whatever
                // its type.
                val imported = List(array.length()) {
                    val item = array.getJSONObject(it)
                    KeyValuePair(item.getString("key"), item.getInt("valueType"), item.getString("value"))
                }
                val store = DataStore.configurationStore
                val current = store.all()
                // Keys that are not in the restored list are removed, then every restored pair is
                // written. With current {a, b, s} and restored {a, s}, b is removed and a and s
                // are put.
                val restored = BackupCodec.settingsForRestore(current, imported)
                val keep = restored.map { it.key }.toSet()
                current.filter { it.key !in keep }.forEach { store.remove(it.key) }
                restored.forEach { store.put(it) }
            }
        }
    }
}

/** After an export: the user picks where the file goes. */
internal fun showExportedBackup(fragment: BackupFragment, file: File) {
    // A result launcher can only be started from an attached fragment.
    if (!fragment.isAdded) return
    // The file name is passed as the suggested name of the new document.
    fragment.startFilesForResult(fragment.exportLauncher, file.name)
}

/** Imports the parts ticked in [binding] from a backup file, then restarts the app. */
internal suspend fun startImportJob(
    fragment: BackupFragment,
    json: JSONObject,
    binding: LayoutImportBinding,
    dialog: AlertDialog,
    activity: FragmentActivity,
) {
    // The backup-file path and the WebDAV path both go through runImport.
    runImport(json, binding, dialog, activity)
}

/** Imports the parts ticked in [binding] from a backup restored from WebDAV, then restarts the app. */
internal suspend fun restoreWebDavImport(
    fragment: BackupFragment,
    activity: FragmentActivity,
    json: JSONObject,
    binding: LayoutImportBinding,
    dialog: AlertDialog,
) {
    runImport(json, binding, dialog, activity)
}

/**
 * A part is imported only when its checkbox is both ticked and visible, so a hidden part is never
 * imported even if its box starts ticked. On success the dialog is closed and the app restarts; on
 * failure the dialog is closed, a message is shown and there is no restart.
 */
private suspend fun runImport(json: JSONObject, binding: LayoutImportBinding, dialog: AlertDialog, activity: FragmentActivity) {
    try {
        BackupFragment.importBackup(
            json,
            binding.backupConfigurations.isChecked && binding.backupConfigurations.visibility == View.VISIBLE,
            binding.backupRules.isChecked && binding.backupRules.visibility == View.VISIBLE,
            binding.backupSettings.isChecked && binding.backupSettings.visibility == View.VISIBLE,
        )
        onMainDispatcher { dialog.dismiss() }
        // The restart comes after the dismiss has been posted to the main dispatcher.
        activity.triggerFullRestart()
    } catch (e: Exception) {
        Logs.w(e)
        onMainDispatcher {
            dialog.dismiss()
            MessageStore.showMessage(activity, e.readableMessage)
        }
    }
}
