/*
 * The group menu of the profiles page, opened by a long press on a group's tab: test the group
 * (URL test, TCP ping, speed test), sort it (original order, by name, by delay), clear its test
 * results, remove its unreachable profiles, copy its links, locate the selected profile, remove
 * duplicates and edit the group. Each item calls one GroupFragment handler through
 * ConfigurationFragmentGroupFragmentLambda7.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment

/** The menu's items, in handler order (onUrlTest to onEditGroup). */
private val GROUP_MENU_ITEMS = intArrayOf(
    R.string.url_test, R.string.tcp_ping, R.string.speed_test,
    R.string.group_order_origin, R.string.group_order_by_name, R.string.group_order_by_delay,
    R.string.clear_test_results, R.string.remove_unavailable, R.string.action_export_clipboard,
    R.string.action_locate, R.string.action_deduplicate, R.string.group_edit,
)

/** Long press on the tab of the page shown: its group menu. */
fun ConfigurationFragment.showGroupMenu(anchor: View): Boolean {
    val page = currentGroupFragment ?: return false
    val popup = PopupMenu(requireContext(), anchor)
    GROUP_MENU_ITEMS.forEachIndexed { index, title ->
        popup.menu.add(0, index, index, title).setOnMenuItemClickListener(ConfigurationFragmentGroupFragmentLambda7(page, index))
    }
    popup.menu.findItem(9)?.isVisible = !page.isAllGroupsTab || DataStore.selectedProxy > 0L
    popup.menu.findItem(11)?.isVisible = !page.isAllGroupsTab
    for (order in 3..5) popup.menu.findItem(order)?.isVisible = !page.isAllGroupsTab
    popup.show()
    return true
}

/** Sets the group's order (0 as added, 1 by name, 2 by delay); the page reads the group again. */
private fun GroupFragment.setOrder(order: Int): Boolean {
    if (isAllGroupsTab) return false
    val group = proxyGroup
    runOnDefaultDispatcher {
        group.order = order
        GroupManager.updateGroup(group)
    }
    return true
}

fun GroupFragment.Companion.onUrlTest(fragment: GroupFragment, item: MenuItem?): Boolean {
    fragment.parent?.startConnectionTest(false) ?: return false
    return true
}

fun GroupFragment.Companion.onTcpPing(fragment: GroupFragment, item: MenuItem?): Boolean {
    fragment.parent?.startConnectionTest(true) ?: return false
    return true
}

fun GroupFragment.Companion.onSpeedTest(fragment: GroupFragment, item: MenuItem?): Boolean {
    fragment.parent?.startSpeedTest() ?: return false
    return true
}

fun GroupFragment.Companion.onOrderAsAdded(fragment: GroupFragment, item: MenuItem?) = fragment.setOrder(0)

fun GroupFragment.Companion.onOrderByName(fragment: GroupFragment, item: MenuItem?) = fragment.setOrder(1)

fun GroupFragment.Companion.onOrderByDelay(fragment: GroupFragment, item: MenuItem?) = fragment.setOrder(2)

/** Clears the latency results of the page's profiles. */
fun GroupFragment.Companion.onClearTestResults(fragment: GroupFragment, item: MenuItem?): Boolean {
    val ids = fragment.adapter?.allConfigurationIdList?.toList() ?: return false
    val groupId = fragment.proxyGroup.id
    runOnDefaultDispatcher {
        for (id in ids) SagerDatabase.proxyDao.updatePingResult(id, 0, 0, null)
        GroupManager.postReload(groupId)
    }
    return true
}

/** Removes the page's profiles whose last test failed (status 2 or 3); the running one stays. */
fun GroupFragment.Companion.onRemoveUnavailable(fragment: GroupFragment, item: MenuItem?): Boolean {
    val ids = fragment.adapter?.allConfigurationIdList?.toList() ?: return false
    val groupId = fragment.proxyGroup.id
    runOnDefaultDispatcher {
        val unavailable = SagerDatabase.proxyDao.getEntities(ids).filter { it.status > 1 && it.id != DataStore.currentProfile }
        unavailable.forEach { SagerDatabase.proxyDao.deleteById(it.id) }
        if (DataStore.selectedProxy in unavailable.map { it.id }) DataStore.selectedProxy = 0L
        GroupManager.postReload(groupId)
        fragment.safeSnackbar(fragment.getString(R.string.removed_unavailable, unavailable.size))
    }
    return true
}

fun GroupFragment.Companion.onExportToClipboard(fragment: GroupFragment, item: MenuItem?): Boolean {
    fragment.parent?.exportToClipboard() ?: return false
    return true
}

fun GroupFragment.Companion.onLocateSelected(fragment: GroupFragment, item: MenuItem?): Boolean {
    fragment.parent?.locateActiveProfile() ?: return false
    return true
}

fun GroupFragment.Companion.onDeduplicate(fragment: GroupFragment, item: MenuItem?): Boolean {
    val parent = fragment.parent ?: return false
    runOnDefaultDispatcher { deduplicateProxies(fragment.isAllGroupsTab, parent) }
    return true
}

fun GroupFragment.Companion.onEditGroup(fragment: GroupFragment, item: MenuItem?): Boolean {
    if (fragment.isAllGroupsTab) return false
    fragment.startActivity(
        Intent(fragment.requireContext(), GroupSettingsActivity::class.java)
            .putExtra(GroupSettingsActivity.EXTRA_GROUP_ID, fragment.proxyGroup.id)
    )
    return true
}
