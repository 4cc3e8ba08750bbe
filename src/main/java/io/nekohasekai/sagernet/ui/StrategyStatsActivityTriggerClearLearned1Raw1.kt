package io.nekohasekai.sagernet.ui

/**
 * Reuses the pin call with a reserved id. A thrown error or a null reply returns an empty string.
 */
internal fun triggerClearLearnedRaw(svc: io.nekohasekai.sagernet.aidl.ISagerNetService): String =
    runCatching {
        // -2 requests clearing the learned state
        svc.pinActiveStrategyMember(
            -2L,
        ).orEmpty()
    }.getOrNull().orEmpty()
