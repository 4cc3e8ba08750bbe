/*
 * Writes new user order values from a map of profile id to order into the database, then reloads
 * the group's profile list on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * Persist drag-to-reorder changes to the database and reload the group UI.
 */
suspend fun saveReorderStore(
    snapshotOrders: Map<Long, Long>,
    currentFrag: ConfigurationFragment.GroupFragment,
) {
    for ((profileId, userOrder) in snapshotOrders) {
        // Ids that are no longer in the database are skipped.
        val proxy = SagerDatabase.proxyDao.getById(profileId) ?: continue
        proxy.userOrder = userOrder
        SagerDatabase.proxyDao.updateProxy(proxy)
    }
    onMainDispatcher {
        reloadGroupProfiles(currentFrag)
    }
}
