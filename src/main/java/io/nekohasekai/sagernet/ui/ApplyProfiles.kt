/*
 * Puts a finished profile reload into a group page's adapter: the profiles, the chain summaries,
 * the order, and the active search applied again, then fills the subscription card. On the first
 * load of a page the list scrolls to the selected profile; after a latency test it stays where the
 * user left it.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationAdapter
import io.nekohasekai.sagernet.utils.ChainDisplayHelper
import kotlin.jvm.internal.Ref

fun applyProfiles(
    adapter: ConfigurationAdapter,
    newProfileMap: Map<Long, ProxyEntity>,
    newChainSnapshots: Map<Long, ChainDisplayHelper.ChainSnapshot>,
    newChainDepsByChain: Map<Long, Set<Long>>,
    newProfileIds: List<Long>,
    fragment: GroupFragment,
    selectedProfileIndex: Ref.IntRef,
    afterLatencyTest: Boolean,
) {
    val firstLoad = adapter.allConfigurationIdList.isEmpty()
    adapter.configurationList = LinkedHashMap(newProfileMap)
    adapter.chainSnapshotCache.clear()
    adapter.chainSnapshotCache.putAll(newChainSnapshots)
    adapter.chainDepsByChainId.clear()
    adapter.chainDepsByChainId.putAll(newChainDepsByChain)
    adapter.pendingTrafficUpdates.clear()
    adapter.allConfigurationIdList = newProfileIds
    adapter.filter(fragment.parent?.searchQuery.orEmpty())
    fragment.updateSubscriptionInfoCard()
    if (firstLoad && !afterLatencyTest && selectedProfileIndex.element >= 0) {
        val index = adapter.configurationIdList.indexOf(newProfileIds[selectedProfileIndex.element])
        if (index >= 0) fragment.configurationListView.scrollToPosition(index)
    }
}
