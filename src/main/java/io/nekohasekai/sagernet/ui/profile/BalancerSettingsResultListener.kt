/*
 * Turns a result value into a call on one of two handlers, with the choice fixed by the
 * constructor that built the object.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

    // classId 0 handles preview overrides, classId 1 handles a list result
    private class BalancerSettingsResultListener : Function1<Any?, Unit> {
        val classId: Int
        val activity: BalancerSettingsActivity
        val preference: Preference
        val compat: PreferenceFragmentCompat
        /**
         * Holds the second Preference for id 0 or the list for id 1; invoke casts it back
         * according to classId.
         */
        val extra: Any

        constructor(
            activity: BalancerSettingsActivity,
            preference: Preference,
            compat: PreferenceFragmentCompat,
            preference2: Preference
        ) {
            this.classId=0
            this.activity=activity
            this.preference=preference
            this.compat=compat
            this.extra=preference2
        }

        
        constructor(
            activity: BalancerSettingsActivity,
            list: MutableList<*>,
            preference: Preference,
            compat: PreferenceFragmentCompat
        ) {
            this.classId=1
            this.activity=activity
            this.extra=list
            this.preference=preference
            this.compat=compat
        }

        override fun invoke(value: Any?) {
            when(classId) {
                // The incoming value must be a BalancerSettingsActivity.PreviewOverrides for id 0
                // and a List for id 1. A null or mistyped value makes the cast throw before any
                // handler runs.
                0->handleOverridesPreview(activity, preference, compat, extra as Preference, value as BalancerSettingsActivity.PreviewOverrides)
                else->handleListResult(activity, extra as List<*>, preference, compat, value as List<*>)
            }
        }

    }
