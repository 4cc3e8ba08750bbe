/*
 * Supplies a value on demand as a Kotlin Function0: id 0 calls buildSummary and any other id calls
 * buildPreview, each with the captured preference, activity and fragment.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

    private class BalancerSettingsSupplier(
        private val preference: Preference,
        private val activity: BalancerSettingsActivity,
        private val compat: PreferenceFragmentCompat,
        private val classId: Int,
    ) : Function0<Any?> {
        override fun invoke() = when (classId) {
            0 -> buildSummary(preference, activity, compat)
            else -> buildPreview(preference, activity, compat)
        }

    }
