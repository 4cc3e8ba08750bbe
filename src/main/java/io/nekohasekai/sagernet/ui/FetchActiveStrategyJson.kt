/*
 * Returns the service's active strategy JSON, or "" on failure or null.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService

internal fun fetchActiveStrategyJson(service: ISagerNetService): String =
    runCatching { service.activeStrategySnapshotJson }.getOrNull() ?: ""
