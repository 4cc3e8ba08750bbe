/*
 * Adapts three balancer settings handlers to the AndroidX preference listener interfaces, choosing
 * among them by an integer id fixed at construction. Change events go to handleRouteChange for id
 * 0 and handleStrategyChange otherwise, while click events always go to handleListClick. Each call
 * passes the captured activity, preference, fragment and extra value, followed by the event's own
 * arguments.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

    // classId picks the handler: 0 and 1 are change handlers, 2 is the click handler holding a list
    private class BalancerSettingsPreferenceListener private constructor(
        private val classId: Int,
        private val activity: BalancerSettingsActivity,
        private val preference: Preference,
        private val compat: PreferenceFragmentCompat,
        private val extra: Any,
    ) : Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * Builds a change handler whose extra is a Preference, so the cast in onPreferenceChange
         * holds.
         */
        constructor(
            activity: BalancerSettingsActivity,
            preference: Preference,
            compat: PreferenceFragmentCompat,
            extra: Preference,
            classId: Int,
        ) : this(classId, activity, preference, compat, extra)

        /**
         * Builds the click handler with id 2, keeping the list as extra.
         */
        constructor(
            activity: BalancerSettingsActivity,
            list: List<*>,
            preference: Preference,
            compat: PreferenceFragmentCompat,
        ) : this(2, activity, preference, compat, list)

        override fun onPreferenceChange(
            changed: Preference,
            newValue: Any?
        ): Boolean = when (classId) {
            0 -> handleRouteChange(activity, preference, compat, extra as Preference, changed, newValue)
            else -> handleStrategyChange(activity, preference, compat, extra as Preference, changed, newValue)
        }

        override fun onPreferenceClick(clicked: Preference): Boolean =
            handleListClick(activity, extra as List<*>, preference, compat, clicked)

    }
