/*
 * Applies a freshly loaded group list to the group pager and its TabLayout after a reload. It
 * waits for profile state, then drops the result if the adapter's reload generation, the view
 * lifecycle owner or the current adapter has changed since the load started. It compares old and
 * new groups and takes the cheapest path that fits. Identical IDs and names only sync visibility
 * and toolbar elevation, and identical IDs with new names only retitle tabs. Any other change
 * rebuilds the adapter and tabs. Every path ends with the page-change callback registered.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.view.isGone
import androidx.lifecycle.LifecycleOwner
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.dp2px
import kotlin.jvm.internal.Ref

internal suspend fun ConfigurationFragment.reloadGroupPagerTabs(
        generation: Long,
        adapter: ConfigurationFragment.GroupPagerAdapter,
        viewOwner: LifecycleOwner,
        reloadAdapter: ConfigurationFragment.GroupPagerAdapter?,
        newGroupList: Ref.ObjectRef<ArrayList<ProxyGroup>>,
        newSelectedGroupIndex: Ref.ObjectRef<Int?>
) {
    // Waiting here can suspend, so every staleness check must follow it.
    profileStateInitialized.await()
    if (generation != adapter.reloadGeneration.get()) return
    if (viewLifecycleOwnerLiveData.value !== viewOwner) return
    // The pager may have been given a new adapter while this reload was in flight.
    if (!isCurrentGroupPagerAdapter(reloadAdapter)) return

    refreshProfileState()

    val oldGroups = adapter.groupList
    val newGroups = newGroupList.element

    // Same group IDs in the same order: the existing TabLayout can be reused
    val canReuse = adapter.hasInitializedTabs && oldGroups.size == newGroups.size &&
            oldGroups.indices.all { oldGroups[it].id == newGroups[it].id }
    // The comparison runs only when the IDs line up, so it never indexes past either list.
    val groupsUnchanged = canReuse && oldGroups.indices.all {
        oldGroups[it].displayName() == newGroups[it].displayName()
    }

    // Hide tabs when fewer than two real groups exist (id -2 is not counted)
    val realGroupCount = newGroups.count { it.id != -2L }
    val shouldHideTabs = realGroupCount < 2

    if (canReuse && groupsUnchanged) {
        // Groups unchanged: keep the tabs, only sync visibility and elevation
        adapter.groupList = newGroups
        groupTabContainer?.apply { if (isGone != shouldHideTabs) isGone = shouldHideTabs }
        tabLayout.apply { if (isGone != shouldHideTabs) isGone = shouldHideTabs }
        val elevation = if (shouldHideTabs) 0f else 4.dp2px().toFloat()
        // The elevation is written only when it differs, which avoids a redundant view update.
        if (toolbar.elevation != elevation) toolbar.elevation = elevation
        registerPageChangeCallbackIfNeeded()
        return
    }

    if (canReuse) {
        // Fast path: only names changed, update TabLayout texts without destroying/recreating
        adapter.groupList = newGroups
        newGroups.forEachIndexed { index, group ->
            val newName = group.displayName()
            val tab = tabLayout.getTabAt(index)
            if (tab != null && tab.text?.toString() != newName) {
                tab.text = newName
            }
        }
        groupTabContainer?.apply { if (isGone != shouldHideTabs) isGone = shouldHideTabs }
        tabLayout.apply { if (isGone != shouldHideTabs) isGone = shouldHideTabs }
        toolbar.elevation = if (shouldHideTabs) 0f else 4.dp2px().toFloat()
        if (!shouldHideTabs) {
            applyTabMargins()
            // selectedTabPosition is -1 when no tab is selected, so the adapter's index is used
            // instead.
            val targetTab = tabLayout.selectedTabPosition.takeIf { it >= 0 }
                ?: adapter.selectedGroupIndex
            centerSelectedTab(targetTab, animate = false, force = true)
        }
        registerPageChangeCallbackIfNeeded()
        return
    }

    // Structural change: full TabLayout rebuild required
    unregisterPageChangeCallbackIfNeeded()

    // A pending index from the loader overrides the adapter's selection only when non-null.
    val pendingSelectIdx = newSelectedGroupIndex.element
    if (pendingSelectIdx != null) {
        adapter.selectedGroupIndex = pendingSelectIdx
    }

    adapter.groupList = newGroups
    adapter.hasInitializedTabs = true
    adapter.notifyDataSetChanged()

    applyTabMargins()

    // The pager is not moved while the user is dragging it, nor when no new selection was
    // requested.
    if (!isUserInteractingWithPager && pendingSelectIdx != null && groupPager.currentItem != adapter.selectedGroupIndex) {
        groupPager.setCurrentItem(adapter.selectedGroupIndex, false)
    }

    // Show/hide group selector buttons based on group count
    groupTabContainer?.isGone = shouldHideTabs
    tabLayout.isGone = shouldHideTabs
    toolbar.elevation = if (shouldHideTabs) 0f else 4.dp2px().toFloat()

    if (!shouldHideTabs) {
        styleCapsuleTabLayout()
        centerSelectedTab(adapter.selectedGroupIndex, animate = false, force = true)
    }

    registerPageChangeCallbackIfNeeded()

    // This runs only on the structural path, so the fast paths leave the selection UI as it is.
    if (select) {
        refreshSelectUiState()
    }
}
