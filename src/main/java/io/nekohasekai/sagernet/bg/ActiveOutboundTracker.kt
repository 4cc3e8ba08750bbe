/*
 * Follows which member a running strategy group or balancer routes through (its active leaf), so
 * the notification title and the live stats can name it. Profiles without a strategy have no leaf.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.StrategySnapshotHelper.resolveActiveStrategy
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase

object ActiveOutboundTracker {

    @Volatile
    var activeLeafProfileId = 0L
        private set

    @Volatile
    var activeLeafProfileName = ""
        private set

    /** Reads the strategy's active member from the engine; true when it changed. */
    fun checkAndUpdate(data: BaseService.Data): Boolean {
        val proxy = data.proxy?.takeIf { it.isInitialized } ?: return false
        val strategy = proxy.resolveActiveStrategy() ?: return false
        val leafTag = runCatching { proxy.box.getActiveOutboundTag(strategy.strategyTag) }.getOrNull()
        if (leafTag.isNullOrBlank()) return false
        val leafId = proxy.config.outboundTagProfileMap[leafTag] ?: return false
        if (leafId == activeLeafProfileId) return false
        activeLeafProfileId = leafId
        activeLeafProfileName = runCatching { SagerDatabase.proxyDao.getById(leafId)?.displayName() }
            .getOrNull() ?: leafTag
        return true
    }

    /** The active member's name when [profile] routes through another profile, else null. */
    fun getActiveLeafNodeDisplay(profile: ProxyEntity): String? =
        activeLeafProfileName.takeIf { activeLeafProfileId > 0L && activeLeafProfileId != profile.id && it.isNotBlank() }

    fun formatNotificationTitle(profile: ProxyEntity): String {
        val title = ServiceNotification.genTitle(profile)
        val leaf = getActiveLeafNodeDisplay(profile) ?: return title
        return "$title → $leaf"
    }

    fun reset() {
        activeLeafProfileId = 0L
        activeLeafProfileName = ""
    }
}
