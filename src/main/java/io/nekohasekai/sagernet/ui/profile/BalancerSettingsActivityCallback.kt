/*
 * Lets a single class act as an activity result callback and as a preference change and click
 * listener for the balancer settings activity, with the integer id deciding which handler each
 * event reaches.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.Preference

    // One class serves as result callback (classId 3..6), change listener (0, 1) and click listener (2, other)
    private class BalancerSettingsActivityCallback(
        private val activity: BalancerSettingsActivity, private val classId: Int
    ) : ActivityResultCallback<Any?>, Preference.OnPreferenceChangeListener,    Preference.OnPreferenceClickListener {
        override fun onActivityResult(result: Any?) {
            // Any id other than 3, 4 or 5 reaches handleEditResult, and every result is cast to
            // ActivityResult first.
            when (classId) {
                3 -> handleProfileResult(activity, result as ActivityResult)
                4 -> handleGroupResult(activity, result as ActivityResult)
                5 -> handleImportResult(activity, result as ActivityResult)
                else -> handleEditResult(activity, result as ActivityResult)
            }
        }

        override fun onPreferenceChange(
            changed: Preference,
            newValue: Any?
        ): Boolean = when (classId) {
            // Only id 0 is routed to handleTypeChange; every other id goes to handleTagChange.
            0 -> handleTypeChange(activity, changed, newValue)
            else -> handleTagChange(activity, changed, newValue)
        }

        override fun onPreferenceClick(clicked: Preference): Boolean = when (classId) {
            2 -> handleAddClick(activity, clicked)
            else -> handleEditClick(activity, clicked)
        }

    }
