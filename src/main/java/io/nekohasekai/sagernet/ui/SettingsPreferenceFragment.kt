/*
 * The settings root: an entry per settings page (each opens through its preference's fragment, in
 * the SettingsFragment page that hosts this one), then the general settings (service mode,
 * connection test URL, smart auto-stop with its trusted networks, refused unless
 * SmartAutoStopMatcher takes them, the local inbound). ListSummaryProvider shows the first lines of a
 * multi-line text setting such as the DNS hosts list.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.SmartAutoStopMatcher
import io.nekohasekai.sagernet.database.preference.EditTextPreferenceModifiers
import io.nekohasekai.sagernet.ui.settings.BaseSettingsPreferenceFragment

class SettingsPreferenceFragment : BaseSettingsPreferenceFragment() {

    override val preferenceResId = R.xml.settings_root

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        findPreference<Preference>("serviceMode")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("connectionTestURL")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("globalAllowInsecure")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("allowAccess")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("enableClashAPI")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("smartAutoStopNetworks")?.setOnPreferenceChangeListener { _, newValue ->
            (SmartAutoStopMatcher.validateRules(newValue as String) is SmartAutoStopMatcher.ValidationResult.Valid).also {
                if (!it) Toast.makeText(requireContext(), getString(R.string.smart_auto_stop_networks_invalid, SmartAutoStopMatcher.MAX_RULES), Toast.LENGTH_SHORT).show()
            }
        }
        findPreference<EditTextPreference>("mixedPort")?.apply {
            setOnBindEditTextListener(EditTextPreferenceModifiers.Number)
            onPreferenceChangeListener = reloadListener
        }
    }

    /** The first [lines] lines of the text, "…" when there are more, and "not set" when blank. */
    class ListSummaryProvider(private val lines: Int) : Preference.SummaryProvider<EditTextPreference> {
        override fun provideSummary(preference: EditTextPreference): CharSequence {
            val all = preference.text.orEmpty().lines().filter { it.isNotBlank() }
            if (all.isEmpty()) return preference.context.getString(R.string.not_set)
            val shown = all.take(lines).joinToString("\n")
            return if (all.size > lines) "$shown\n…" else shown
        }
    }
}
