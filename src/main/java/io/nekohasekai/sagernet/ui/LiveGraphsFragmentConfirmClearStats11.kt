/*
 * Clears traffic statistics: on the IO dispatcher it asks the connected service, if any, to drop
 * its session counters and then wipes the stored database, then redraws the table.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.TrafficStatsDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveGraphsFragment.confirmClearStats11() {
    val svc = (activity as? MainActivity)?.connection?.service
    withContext(Dispatchers.IO) {
        // A failing service call is swallowed, so the database wipe still runs.
        if (svc != null) runCatching { svc.clearSessionTrafficStats() }
        TrafficStatsDb.clearAll()
    }
    // The fragment can be detached while the IO work runs, so the table is redrawn only if it is
    // still added.
    if (isAdded) refreshStatsTable(false)
}
