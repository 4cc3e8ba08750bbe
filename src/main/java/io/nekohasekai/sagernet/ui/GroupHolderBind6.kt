/*
 * Counts the group's proxies and builds the row's status text, putting a relative last-update time
 * before the count when the subscription has one. The label is then set on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal suspend fun GroupFragment.GroupHolder.bind6(
    group: ProxyGroup,
    subscription: SubscriptionBean?
) {
    val countByGroup = SagerDatabase.proxyDao.countByGroup(group.id)
    // A null subscription, or a last-update time of zero or less, leaves the string empty, so only
    // the count is shown.
    val lastUpdateStr = if (subscription?.lastUpdated != null && subscription.lastUpdated!! > 0) {
        formatRelativeTime(subscription.lastUpdated!!)
    } else ""
    val proxyCountStr: String = fragment.context?.getString(R.string.group_status_proxies, countByGroup) ?: return

    onMainDispatcher {
        if (lastUpdateStr.isNotEmpty()) {
            proxyCount.text = "$lastUpdateStr · $proxyCountStr"
        } else {
            proxyCount.text = proxyCountStr
        }
    }
}
