/*
 * Re-queries one lookup card's IP risk report with the cache refreshed, then stores the outcome in
 * the activity's result list and redraws the results.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.LandingIpManager

suspend fun refreshRiskReport(item: IpLookupActivity.IpCardEntry, idx: Int, activity: IpLookupActivity) {
    val result = LandingIpManager.queryIpRiskReport(item.ip, false, refreshCache = true)

    // The list may have changed while the query ran; only update the card if it still shows this IP
    if (idx in activity.currentResults.indices && activity.currentResults[idx].ip == item.ip) {
        // A failed query leaves the report null and sets the errored flag; loading is cleared
        // either way.
        activity.currentResults[idx] = activity.currentResults[idx].copy(
            riskReport = result.getOrNull(),
            riskReportLoading = false,
            riskReportErrored = result.getOrNull() == null,
            riskReportRefreshing = false
        )
        // Runs only after the entry is replaced, so the redraw shows the new state.
        activity.renderSearchResults()
    }
}
