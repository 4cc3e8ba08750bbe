/*
 * Filters the current group's profiles for the select screen. It computes the matching ids on the
 * Default dispatcher, then hands them to the adapter and refreshes the select UI state.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.fmt.internal.NodeSearchMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun applySelectSearchFilter(
    fragment: ConfigurationFragment,
    query: String
) {
    // Only non-blank queries wait 120 ms, so clearing the search applies at once.
    if (query.isNotBlank()) delay(120L)
    val adapter = fragment.currentGroupFragment?.adapter ?: run {
        fragment.refreshSelectUiState()
        return
    }
    val hideUnavailable = fragment.hideUnavailableInSelect
    val filtered = withContext(Dispatchers.Default) {
        val allIds = adapter.allConfigurationIdList.toList()
        val list = adapter.configurationList
        if (query.isBlank() && !hideUnavailable) allIds
        else allIds.filter { id ->
            val p = list[id] ?: return@filter false
            NodeSearchMatcher.matchesProfileSearch(
                p,
                query,
                true,
                hideUnavailable,
            )
        }
    }
    adapter.applyFilterResult(filtered)
    fragment.refreshSelectUiState()
}
