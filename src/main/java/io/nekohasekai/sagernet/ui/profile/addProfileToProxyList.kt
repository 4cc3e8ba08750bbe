/*
 * Handles a single-profile pick on the main thread and keeps proxyList free of duplicate ids.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Single select: appends the profile to `proxyList` unless one with the same id is already there,
 * then refreshes the views.
 */
internal fun BalancerSettingsActivity.addProfileToProxyList(profile: ProxyEntity) {
    if (!proxyList.any { it.id == profile.id }) {
        proxyList.add(profile)
        refreshNodeListFn?.invoke()
    }
    // The syncs and summary refreshes still run when the profile was already present; only the
    // node list refresh is skipped.
    syncServerProtocol()
    syncAutoMixedTypeFn?.invoke()
    refreshExplicitSummaryFn?.invoke()
    refreshMatchSummaryFn?.invoke(PreviewOverrides())
}
