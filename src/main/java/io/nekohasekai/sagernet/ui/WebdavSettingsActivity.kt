/*
 * The WebDAV server backups go to: its URL, user, password and folder, kept in the configuration
 * store (DataStore.webdavServer, webdavUsername, webdavPassword, webdavPath).
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.text.InputType
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutWebdavSettingsBinding

class WebdavSettingsActivity : ThemedActivity() {

    class WebdavSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The store is set before the preferences are inflated, so each preference reads its
            // initial value from the configuration store and writes back to it, where WebdavBackup
            // reads the same keys.
            preferenceManager.preferenceDataStore = DataStore.configurationStore
            setPreferencesFromResource(R.xml.settings_webdav, rootKey)
            findPreference<EditTextPreference>("webdavPassword")?.apply {
                setOnBindEditTextListener {
                    // Password input masks what is typed in the edit dialog.
                    it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // The summary shows either "not set" or a fixed row of dots, so it reveals neither
                // the password nor its length.
                summaryProvider = Preference.SummaryProvider<EditTextPreference> { pref ->
                    if (pref.text.isNullOrEmpty()) getString(R.string.not_set) else "••••••"
                }
            }
        }
    }

    private lateinit var binding: LayoutWebdavSettingsBinding

    /**
     * The getter reads binding, so a snackbar shown before onCreate assigns it would throw.
     */
    override val snackbarContainer get() = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutWebdavSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setTitle(R.string.webdav_settings)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
        // On recreation the fragment manager restores the fragment itself; replacing it again
        // would throw that state away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, WebdavSettingsFragment())
                .commit()
        }
    }
}
