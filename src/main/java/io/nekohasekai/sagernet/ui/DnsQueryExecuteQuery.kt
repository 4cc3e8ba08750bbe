/*
 * Runs one lookup per requested mode concurrently, then shows either the combined comparison or a
 * network error.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Queries all modes in parallel, then updates the UI on the main dispatcher. */
internal suspend fun DnsQueryActivity.executeQueryModes(
    modesToQuery: List<String>,
    domain: String,
    direct: Boolean,
) {
    // coroutineScope waits for every lookup, and a thrown failure cancels the rest. Null results
    // are dropped, so modes a, b, c with b yielding null leave two results.
    val results = coroutineScope {
        modesToQuery
            .map { mode -> async { runSingleQuery(mode, domain, direct) } }
            .awaitAll()
            .filterNotNull()
    }
    onMainDispatcher {
        // The activity may close while lookups run, so UI updates are skipped then.
        if (isFinishing || isDestroyed) return@onMainDispatcher
        binding.dnsSubmitBtn.isEnabled = true
        // Also empty when the mode list was empty.
        if (results.isEmpty()) {
            binding.dnsResultTitle.setText(R.string.toolbox_error_network)
        } else {
            applyCompareResults(domain, results)
        }
    }
}
