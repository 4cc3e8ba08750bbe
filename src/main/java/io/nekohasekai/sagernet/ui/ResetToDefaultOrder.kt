/*
 * Runs off the main thread. It renumbers a group's profiles in id order, clears the group's order
 * setting, and then updates the screen on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationAdapter

internal suspend fun resetToDefaultOrder(
    currentFrag: GroupFragment,
    ad: ConfigurationAdapter,
    fragment: ConfigurationFragment
) {
    val sortedProfiles = SagerDatabase.proxyDao.getByGroup(currentFrag.proxyGroup.id)
        .sortedBy { it.id }
    // Orders start at 1. For example, ids 12, 4 and 30 become 4→1, 12→2 and 30→3.
    sortedProfiles.forEachIndexed { idx, proxy ->
        proxy.userOrder = (idx + 1).toLong()
        SagerDatabase.proxyDao.updateProxy(proxy)
    }
    // The group is read again so that the in-memory copy is not written back. If the row is gone,
    // the held copy is used instead.
    val fresh = SagerDatabase.groupDao.getById(currentFrag.proxyGroup.id) ?: currentFrag.proxyGroup
    fresh.order = 0
    GroupManager.updateGroup(fresh)
    onMainDispatcher {
        resetToDefaultOrderUi(currentFrag, fresh, ad, fragment)
    }
}
