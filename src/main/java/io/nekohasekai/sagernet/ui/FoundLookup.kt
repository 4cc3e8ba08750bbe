/*
 * Looks up every address concurrently, at most three at a time, and gathers the non-null results
 * into a map.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private suspend inline fun CoroutineScope.foundLookup(
    addresses: List<String>,
    state: NodeTopologyPopup.ConnectionState
): Map<String, Pair<String, String>> {
    // Limits the lookups to three running at once
    val gate = Semaphore(3)
    // Null results drop out, and if two results share a key, toMap keeps the later pair.
    return addresses.map { address ->
        async { lookupAddress(gate, address, state) }
    }
        .awaitAll()
        .filterNotNull()
        .toMap()
}
