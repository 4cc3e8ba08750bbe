package io.nekohasekai.sagernet.ui

/**
 * Requests an immediate check; failure or null gives an empty string.
 */
internal fun triggerCheckAllRaw(svc: io.nekohasekai.sagernet.aidl.ISagerNetService): String =
    runCatching { svc.checkActiveStrategyNowJson().orEmpty() }.getOrNull().orEmpty()
