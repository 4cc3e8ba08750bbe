/*
 * Bundles the many preferences and categories of the balancer settings screen into one change
 * listener, so a single AndroidX callback can reach them all. Each change is forwarded to
 * handleFieldChange with every captured value in constructor order, then the changed preference
 * and its new value. The selection holder is a shared mutable box, so a value written to it by one
 * handler is seen by every other holder of the same Ref.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import kotlin.jvm.internal.Ref
import moe.landaro.nb4a.ui.SimpleMenuPreference

    private class BalancerSettingsChangeListener(
        private val activity: BalancerSettingsActivity,
        private val compat: PreferenceFragmentCompat,
        private val menuPreference: SimpleMenuPreference,
        private val switchPreference: SwitchPreferenceCompat,
        private val editPreference: EditTextPreference,
        private val switchPreference2: SwitchPreferenceCompat,
        private val editPreference2: EditTextPreference,
        private val entryListener: BalancerSettingsEntryListener,
        private val menuPreference2: SimpleMenuPreference,
        private val editPreference3: EditTextPreference,
        private val dependentPreference: Preference,
        private val selection: Ref.ObjectRef<*>,
        private val otherPreference: Preference,
        private val routeCategory: PreferenceCategory,
        private val balancerCategory: PreferenceCategory,
        private val overrideCategory: PreferenceCategory,
        private val advancedCategory: PreferenceCategory,
        private val lastPreference: Preference,
    ) : Preference.OnPreferenceChangeListener {
        /**
         * Returning false from this callback makes AndroidX discard newValue, so the result of
         * handleFieldChange alone decides whether the edit is stored.
         */
        override fun onPreferenceChange(
            changed: Preference,
            newValue: Any?
        ): Boolean {
            return handleFieldChange(
                activity,
                compat,
                menuPreference,
                switchPreference,
                editPreference,
                switchPreference2,
                editPreference2,
                entryListener,
                menuPreference2,
                editPreference3,
                dependentPreference,
                selection,
                otherPreference,
                routeCategory,
                balancerCategory,
                overrideCategory,
                advancedCategory,
                lastPreference,
                changed,
                newValue,
            )
        }
    }
