/*
 * Lists the ids, in adapter order, whose profiles match the active filter for the query.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationAdapter

internal fun matchedConfigurationIds(
    adapter: ConfigurationAdapter,
    fragment: ConfigurationFragment,
    query: String
): List<Long> = adapter.allConfigurationIdList.toList().filter { id ->
    adapter.configurationList[id]?.let { proxy ->
        fragment.matchesActiveFilter(proxy, query)
    } == true
}
