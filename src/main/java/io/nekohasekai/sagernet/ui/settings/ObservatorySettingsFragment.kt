/*
 * Loads the observatory speed-test settings screen and attaches checks to three of its
 * preferences. Each change listener's result decides whether the new value is stored, so returning
 * false keeps the old value; a rejected timeout or URL also shows a short toast.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SpeedTestSettings
import io.nekohasekai.sagernet.database.preference.EditTextPreferenceModifiers
import moe.landaro.nb4a.ui.SimpleMenuPreference

class ObservatorySettingsFragment : BaseSettingsPreferenceFragment() {

    override val preferenceResId: Int
        get() = R.xml.settings_observatory

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A key missing from the screen gives null, and its listener is then skipped.
        super.onCreatePreferences(savedInstanceState, rootKey)

        // An unaccepted mode is refused without any message.
        findPreference<SimpleMenuPreference>("speedTestMode")?.setOnPreferenceChangeListener { _, newValue ->
            SpeedTestSettings.isValidMode(newValue.toString())
        }

        findPreference<EditTextPreference>("speedTestTimeoutMs")?.apply {
            // The numeric keyboard only shapes input, so isValidTimeout still checks the text.
            setOnBindEditTextListener(EditTextPreferenceModifiers.Number)
            setOnPreferenceChangeListener { _, newValue ->
                val valid = SpeedTestSettings.isValidTimeout(newValue.toString())
                if (!valid) {
                    Toast.makeText(requireContext(), R.string.speed_test_timeout_invalid, Toast.LENGTH_SHORT)
                        .show()
                }
                valid
            }
        }

        findPreference<EditTextPreference>("simpleDownloadURL")?.apply {
            setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                editText.setSingleLine()
            }
            setOnPreferenceChangeListener { preference, newValue ->
                val url = newValue.toString().trim()
                val valid = SpeedTestSettings.isValidHttpUrl(url)
                if (!valid) {
                    Toast.makeText(requireContext(), R.string.speed_test_url_invalid, Toast.LENGTH_SHORT).show()
                } else if (url != newValue) {
                    // Store the trimmed URL instead of the raw input
                    (preference as EditTextPreference).text = url
                    // A URL typed with a trailing space is saved without it, and false stops the
                    // raw input from overwriting that.
                    return@setOnPreferenceChangeListener false
                }
                valid
            }
        }

    }

}
