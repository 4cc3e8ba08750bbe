/*
 * Runnable that hands a prepared reload result to applyProfiles. It is dropped if a newer reload
 * has changed reloadGeneration, or if the fragment is detached or now uses another adapter. After
 * a latency test, while the fragment cannot reorder yet, it reposts itself on the list view every
 * 150 ms and rechecks all of these conditions each time.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.utils.ChainDisplayHelper
import kotlin.jvm.internal.Ref

class ApplyResultRunnable(
    private val generation: Long,
    private val adapter: ConfigurationFragment.GroupFragment.ConfigurationAdapter,
    private val fragment: ConfigurationFragment.GroupFragment,
    private val afterLatencyTest: Boolean,
    private val newProfileMap: Map<Long, ProxyEntity>,
    private val newChainSnapshots: Map<Long, ChainDisplayHelper.ChainSnapshot>,
    private val newChainDepsByChain: Map<Long, Set<Long>>,
    private val newProfileIds: List<Long>,
    private val selectedProfileIndex: Ref.IntRef,
) : Runnable {
    override fun run() {
        if (generation != adapter.reloadGeneration.get()) return
        if (!fragment.isAdded || fragment.view == null || fragment.adapter !== adapter) return
        if (afterLatencyTest && !fragment.canReorderAfterTest()) {
            fragment.configurationListView.postDelayed(this, 150L)
            return
        }
        applyProfiles(
            adapter,
            newProfileMap,
            newChainSnapshots,
            newChainDepsByChain,
            newProfileIds,
            fragment,
            selectedProfileIndex,
            afterLatencyTest,
        )
    }
}
