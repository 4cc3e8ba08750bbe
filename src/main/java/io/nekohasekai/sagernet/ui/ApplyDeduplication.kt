/*
 * Removes the duplicates deduplicateProxies found. Chains that used a removed profile use the kept
 * one instead, and so does the selection. Then the affected pages reload and a snackbar gives the
 * count, or says there was nothing to remove.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar

fun applyDeduplication(
    toRemove: List<ProxyEntity>,
    fragment: ConfigurationFragment,
    redirect: Map<Long, Long>,
    isAll: Boolean,
    targetGroupId: Long,
) {
    if (toRemove.isEmpty()) {
        fragment.safeSnackbar(R.string.no_duplicate_profiles)
        return
    }
    runOnDefaultDispatcher {
        toRemove.forEach { SagerDatabase.proxyDao.deleteById(it.id) }
        for (profile in SagerDatabase.proxyDao.getAll()) {
            val chain = profile.requireBean() as? ChainBean ?: continue
            if (chain.proxies.none { it in redirect }) continue
            chain.proxies = chain.proxies.map { redirect[it] ?: it }.distinct().toMutableList()
            SagerDatabase.proxyDao.updateProxy(profile.putBean(chain))
        }
        redirect[DataStore.selectedProxy]?.let { DataStore.selectedProxy = it }
        val groups = if (isAll) toRemove.map { it.groupId }.toSet() else setOf(targetGroupId)
        groups.forEach { GroupManager.postReload(it) }
        onMainDispatcher {
            if (isAll) fragment.adapter.groupFragments.values.forEach { it.adapter?.reloadProfiles() }
            fragment.safeSnackbar(fragment.getString(R.string.removed_duplicate_profiles, toRemove.size))
        }
    }
}
