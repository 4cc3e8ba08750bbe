/*
 * Groups profiles by a deduplication hash, keeps one profile from each group of duplicates, and
 * maps every removed id to the id that survives. The result goes to applyDeduplication on the main
 * dispatcher. The scan covers every profile in enabled groups when isAll is set, and one group
 * otherwise.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import moe.landaro.nb4a.Protocols

internal suspend fun deduplicateProxies(isAll: Boolean, fragment: ConfigurationFragment) {
    // With isAll, -2 is passed on as is; otherwise a non-positive selectedGroup falls back to
    // currentGroupId().
    val targetGroupId = if (isAll) -2L else (DataStore.selectedGroup.takeIf { it > 0L } ?: DataStore.currentGroupId())
    val allEntities = if (isAll) {
        SagerDatabase.proxyDao.getAll().filter { !DataStore.isGroupDisabled(it.groupId) }
    } else {
        SagerDatabase.proxyDao.getByGroup(targetGroupId)
    }
    // Profiles whose hash cannot be computed stay unique by their id
    val scanned = allEntities.groupBy { proxy ->
        runCatching {
            Protocols.Deduplication(proxy.requireBean(), proxy.displayType()).hash()
        }.getOrElse {
            "id_${proxy.id}"
        }
    }
    val toRemove = ArrayList<ProxyEntity>()
    val bindingRedirectMap = linkedMapOf<Long, Long>()
    scanned.values.forEach { group ->
        if (group.size > 1) {
            // The selected proxy survives if it is among the duplicates; otherwise the first entry
            // loaded is kept.
            val keep = group.find { it.id == DataStore.selectedProxy } ?: group.first()
            group.forEach {
                if (it.id != keep.id) {
                    toRemove.add(it)
                    // For example, ids 5 and 9 duplicating a kept id 3 give {5→3, 9→3}.
                    bindingRedirectMap[it.id] = keep.id
                }
            }
        }
    }
    onMainDispatcher {
        applyDeduplication(toRemove, fragment, bindingRedirectMap, isAll, targetGroupId)
    }
}
