/*
 * Moves the pager to the group that holds the target profile, scrolls that group's list to the
 * profile, then shows a snackbar naming it. When the page has to change, the profile lookup is
 * posted after a delay so the new page's fragment can settle first.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar
import kotlin.math.abs

fun ConfigurationFragment.locateActiveProfileInGroup(targetGroupId: Long, targetId: Long, displayName: String) {
    if (!isAdded || view == null) return

    val adapter = adapter ?: return
    val pager = groupPager ?: return
    // Fall back to the group with id -2 when the target group is not in the list
    val targetIndex = adapter.groupList.indexOfFirst { it.id == targetGroupId }.let { index ->
        if (index >= 0) index else adapter.groupList.indexOfFirst { it.id == -2L }
    }

    if (targetIndex >= 0 && pager.currentItem != targetIndex) {
        // Only neighbouring pages scroll smoothly, for example from index 2 to 3. Farther jumps
        // snap straight to the page.
        val smoothScroll = abs(targetIndex - pager.currentItem) <= 1
        pager.setCurrentItem(targetIndex, smoothScroll)
        
        // Center the tab indicator right after switching pages
        centerSelectedTab(targetIndex, animate = true, selectActiveProfileTab = true)

        // The delay is 280 ms after a smooth scroll and 60 ms after a snap.
        pager.postDelayed({
            val fragment = adapter.groupFragments[targetGroupId]
                ?: adapter.groupFragments[-2L]
                ?: currentGroupFragment
            fragment?.locateProfile(targetId, true)
        }, if (smoothScroll) 280L else 60L)
    } else {
        if (targetIndex >= 0) {
            centerSelectedTab(targetIndex, animate = true)
        }
        // When the page stays the same, the fragment already on screen is tried first.
        val fragment = currentGroupFragment ?: adapter.groupFragments[targetGroupId]
        fragment?.locateProfile(targetId, true)
    }
    safeSnackbar(getString(R.string.located_active_profile, displayName))
}
