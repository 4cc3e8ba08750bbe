package io.nekohasekai.sagernet.ui

/**
 * Reuses the pin call with id 0. Any exception or null reply returns an empty string.
 */
internal fun triggerRestoreAutoRaw(svc: io.nekohasekai.sagernet.aidl.ISagerNetService): String =
    runCatching {
        // 0 removes the pin, restoring automatic selection
        svc.pinActiveStrategyMember(
            0L,
        ).orEmpty()
    }.getOrNull().orEmpty()
