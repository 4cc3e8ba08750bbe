package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * Counts the group's proxies, then renders the basic info on the main dispatcher only if the
 * holder still shows that group.
 */
internal suspend fun GroupFragment.GroupHolder.bind8(group: ProxyGroup) {
    val proxyCount = SagerDatabase.proxyDao.countByGroup(group.id)
    onMainDispatcher {
        if (proxyGroup.id == group.id) {
            renderBasicInfo(proxyCount)
        }
    }
}
