/*
 * Updates one slot of currentResults by replacing it with a modified copy. The slot's loading flag
 * is always cleared, whether the address is skipped, resolved or failed.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.ToolboxModels

/**
 * Fills one result slot with basic details; non-public addresses are only marked as done.
 */
internal suspend fun IpLookupActivity.startSearchItem(idx: Int) {
    val ip = currentResults[idx].ip
    // Only PUBLIC addresses are queried; any other class keeps the slot's info and message as they
    // were.
    if (ToolboxModels.classifyIpAddress(ip) != ToolboxModels.IpAddressClass.PUBLIC) {
        currentResults[idx] = currentResults[idx].copy(loading = false)
        return
    }
    val basicResult = LandingIpManager.queryIpBasicDetail(ip, directFetch = false, forceRefresh = true)
    val basic = basicResult.getOrNull()
    if (basic != null) {
        currentResults[idx] = currentResults[idx].copy(info = basic, loading = false)
    } else {
        // On failure the exception message, or the generic text when there is none, becomes the
        // slot's message.
        currentResults[idx] = currentResults[idx].copy(
            loading = false,
            message = basicResult.exceptionOrNull()?.message ?: getString(R.string.toolbox_ip_lookup_fetch_failed),
        )
    }
}
