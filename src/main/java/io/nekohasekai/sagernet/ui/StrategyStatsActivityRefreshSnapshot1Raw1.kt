/*
 * Fetches the snapshot JSON; errors or null replies become empty.
 */
package io.nekohasekai.sagernet.ui

internal fun refreshSnapshotRaw(svc: io.nekohasekai.sagernet.aidl.ISagerNetService): String =
    runCatching {
        svc.getActiveStrategySnapshotJson().orEmpty()
    }.getOrNull().orEmpty()
