/*
 * Filters the current group's list by a search query, after an optional delay, and then refreshes
 * the toolbar menu titles.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Filter the current group's list by [query], optionally after a delay.
 *
 * @param delayMs         delay before filtering, applied only to non-blank queries
 * @param query           search string
 * @param fragment        the host fragment (provides adapter + toolbar access)
 */
suspend fun runHomeSearch(delayMs: Long, query: String, fragment: ConfigurationFragment) {
    // Blank queries skip the delay, so clearing the search takes effect at once.
    if (delayMs > 0 && query.isNotBlank()) {
        delay(delayMs)
    }

    val adapter = fragment.currentGroupFragment?.adapter ?: return
    if (query.trim().isEmpty()) {
        adapter.filter("")
    } else {
        // Matching runs on Dispatchers.Default, and the result is applied back on the caller's
        // dispatcher.
        val matches = withContext(Dispatchers.Default) { matchedConfigurationIds(adapter, fragment, query) }
        adapter.applyFilterResult(matches)
    }
    fragment.updateToolbarMenuTitles()
}
