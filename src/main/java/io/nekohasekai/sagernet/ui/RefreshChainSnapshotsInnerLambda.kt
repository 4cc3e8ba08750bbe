/*
 * Coroutine block that finds each updated chain's adapter position and rebinds it. It exits early
 * when the fragment is detached or has no list view, and chains that are not in the current list
 * are skipped.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.ChainDisplayHelper
import kotlinx.coroutines.CoroutineScope

/**
 * On the main thread, rebinds the adapter positions of chains whose display
 * snapshots were just rebuilt, together with their same-row neighbours.
 */
internal class RefreshChainSnapshotsInnerLambda(
    private val fragment: ConfigurationFragment.GroupFragment,
    private val updatedSnapshots: Map<Long, ChainDisplayHelper.ChainSnapshot>,
    private val adapter: ConfigurationFragment.GroupFragment.ConfigurationAdapter,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded || fragment.view == null || fragment.configurationListView == null) return
        for (chainId in updatedSnapshots.keys) {
            // indexOf scans the whole id list for each updated chain and returns -1 when the chain
            // is not shown.
            val index = adapter.configurationIdList.indexOf(chainId)
            if (index >= 0) {
                adapter.notifyItemChanged(index)
                adapter.refreshSameRowNeighbours(index)
            }
        }
    }
}
