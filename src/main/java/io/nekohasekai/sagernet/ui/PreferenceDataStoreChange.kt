/*
 * Reacts to preference changes on the configuration screen. A profileGroup change in the profile
 * cache store moves the pager to that group. Profile and display keys refresh the adapters of the
 * group fragments. Keys are checked in order, and only the first matching branch runs.
 */
package io.nekohasekai.sagernet.ui

import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.database.DataStore

internal fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String, fragment: ConfigurationFragment) {
    if (store == DataStore.profileCacheStore && key == "profileGroup") {
        // Ignored while the user is interacting with the pager, so a stored group change does not
        // move it mid-gesture.
        if (fragment.isUserInteractingWithPager) return
        val targetGroupId = DataStore.editingGroup
        // Non-positive ids and the group already selected are ignored. selectedGroup is written
        // before the pager is moved.
        if (targetGroupId > 0 && targetGroupId != DataStore.selectedGroup) {
            DataStore.selectedGroup = targetGroupId
            val targetIndex = fragment.adapter!!.groupList.indexOfFirst { it.id == targetGroupId }
            if (targetIndex >= 0) {
                fragment.adapter!!.selectedGroupIndex = targetIndex
                fragment.groupPager.setCurrentItem(targetIndex, false)
                fragment.centerSelectedTab(targetIndex, false, true)
            } else {
                // When the group is not yet in the adapter's list, the adapter is reloaded instead
                // of jumping to a tab.
                fragment.adapter!!.reload()
            }
        }
    } else if (key == "hideUnavailableProfiles") {
        fragment.adapter!!.groupFragments.values.forEach {
            it.adapter?.reloadProfiles()
        }
    } else if (key == "activeLeafProfileName" || key == "activeBalancerId") {
        fragment.refreshProfileState()
        // Non-positive and repeated ids are dropped, so only those rows refresh. For example,
        // snapshots 7 and 7 with balancer 0 give {7}.
        val affectedIds = listOf(
            fragment.currentProfileSnapshot,
            fragment.selectedProxySnapshot,
            DataStore.activeBalancerId
        ).filter { it > 0L }.toSet()

        if (affectedIds.isNotEmpty()) {
            fragment.adapter?.groupFragments?.values?.forEach {
                it.adapter?.refreshProfileState(affectedIds)
            }
        }
    } else if (key == "showChainSummary" || key == "showBalancerSummary") {
        fragment.adapter?.groupFragments?.values?.forEach {
            it.adapter?.notifyDataSetChanged()
        }
    }
}
