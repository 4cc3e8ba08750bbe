/*
 * Coroutine block that returns the given ids in the order LiveLatencyOrder.sorted derives from
 * them and the results map.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope

internal class ApplyLiveOrderSortedLambda(
    private val before: List<Long>,
    private val results: Map<Long, Int>,
) : suspend (CoroutineScope) -> List<Long> {
    override suspend fun invoke(scope: CoroutineScope): List<Long> {
        return LiveLatencyOrder.sorted(before, results)
    }
}
