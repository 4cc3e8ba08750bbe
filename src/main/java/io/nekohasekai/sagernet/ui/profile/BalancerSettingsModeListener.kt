/*
 * Routes preference changes on the balancer settings screen to one of two handlers that share the
 * same captured preferences and categories. An id of 0 sends the change to handleMatchChange, and
 * any other id sends it to handleModeChange. Both handlers receive the same seventeen captured
 * values in the same order, then the changed preference and the new value. The constructor takes
 * the id where BalancerSettingsChangeListener takes lastPreference.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import kotlin.jvm.internal.Ref
import moe.landaro.nb4a.ui.SimpleMenuPreference

    /**
     * The selection Ref is a mutable holder shared with other listeners built from the same
     * values, so writes made in one handler stay visible to the rest.
     */
    private class BalancerSettingsModeListener(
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
        private val classId: Int,
    ) : Preference.OnPreferenceChangeListener {
        /**
         * The Boolean from either handler is returned to AndroidX, which stores newValue only when
         * it is true.
         */
        override fun onPreferenceChange(
            changed: Preference,
            newValue: Any?
        ): Boolean = when (classId) {
            // Id 0 is the only value that reaches handleMatchChange; ids 1, 2 or any other number
            // all fall through to handleModeChange.
            0 -> handleMatchChange(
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
                changed,
                newValue,
            )

            else -> handleModeChange(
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
                changed,
                newValue,
            )
        }

    }
