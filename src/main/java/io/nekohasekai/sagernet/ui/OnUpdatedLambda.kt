/*
 * Copies a batch of traffic counters onto the adapter's cached entities inside a coroutine block.
 * Only ids found in configurationList whose tx or rx actually changed are touched, so repeated
 * identical stats cause no rebinds.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.TrafficData
import kotlinx.coroutines.CoroutineScope

internal class OnUpdatedLambda(
    private val trafficList: List<TrafficData>,
    private val adapter: ConfigurationFragment.GroupFragment.ConfigurationAdapter,
    private val fragment: ConfigurationFragment.GroupFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (stats in trafficList) {
            val entity = adapter.configurationList[stats.id]
            if (entity != null && 
                (entity.tx != stats.tx || entity.rx != stats.rx)) {
                entity.tx = stats.tx
                entity.rx = stats.rx
                // A nonzero scrollState means the list is moving, so the id is queued in
                // pendingTrafficUpdates instead of being rebound during the scroll.
                if (fragment.configurationListView.scrollState != 0) {
                    adapter.pendingTrafficUpdates.add(stats.id)
                } else {
                    adapter.updateVisibleTraffic(stats.id)
                }
            }
        }
    }
}
