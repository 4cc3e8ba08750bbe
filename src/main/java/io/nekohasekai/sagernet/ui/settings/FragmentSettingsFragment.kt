/*
 * Builds the TLS fragment settings screen and hands changes to the inherited reloadListener. The
 * interval field is the exception: it is checked first and rejected with a toast when its lower
 * bound falls outside 1..1000.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import io.nekohasekai.sagernet.R

class FragmentSettingsFragment : BaseSettingsPreferenceFragment() {

    override val preferenceResId = R.xml.settings_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        findPreference<Preference>("enableTLSFragment")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("fragmentLength")?.onPreferenceChangeListener = reloadListener
        findPreference<EditTextPreference>("fragmentInterval")?.apply {
            // Values that are not Strings are accepted as-is, without calling reloadListener.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
                if (newValue !is String) return@OnPreferenceChangeListener true
                // The lower bound of a "min-max" interval must lie within 1..1000
                val first = newValue.split("-").firstOrNull()?.trim()?.toLongOrNull()
                if (first == null || first < 1 || first > 1000) {
                    Toast.makeText(requireContext(), R.string.fragment_interval_invalid, Toast.LENGTH_SHORT).show()
                    // Returning false stops the new value from being saved, so the previous
                    // interval stays.
                    return@OnPreferenceChangeListener false
                }
                // As the lambda's last expression, the listener's result decides whether the value
                // is saved.
                reloadListener.onPreferenceChange(pref, newValue)
            }
        }
    }
}
