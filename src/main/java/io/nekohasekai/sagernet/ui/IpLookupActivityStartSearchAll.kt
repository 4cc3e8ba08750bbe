/*
 * Starts one IO-dispatched startSearchItem per slot and waits for all of them, returning one Unit
 * per slot.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Queries basic details for every result slot in parallel.
 */
internal suspend fun IpLookupActivity.startSearchAll(scope: CoroutineScope): List<Unit> {
    // The list is read once, so the number of jobs follows its size at this moment.
    val results = currentResults
    return results.indices.map { i -> scope.async(Dispatchers.IO) { startSearchItem(i) } }.awaitAll()
}
