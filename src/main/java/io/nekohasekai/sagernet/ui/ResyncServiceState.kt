/*
 * Brings the shown service state back in line with the real service after an optional delay. If a
 * service is bound, its state is read and applied without animation when it differs. If none is
 * bound and the stored state is running or stopping, it rebinds and marks the state Stopped if
 * still unbound after 400ms.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.resyncServiceState(delayMs: Long) {
    if (delayMs > 0L) delay(delayMs)
    val bound = connection.service
    if (bound != null) {
        val deferredState = CompletableDeferred<BaseService.State?>()
        // The state is read in a separate IO scope and awaited for at most 1.5s, so a hung call
        // leaves the state unchanged. An out-of-range index becomes Idle, and an exception gives
        // null.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val resolved = runCatching {
                BaseService.State.values().getOrElse(bound.state) { BaseService.State.Idle }
            }.getOrNull()
            deferredState.complete(resolved)
        }
        val fresh = withTimeoutOrNull(1_500L) { deferredState.await() }
        if (!isDestroyed && !isFinishing && fresh != null && fresh != DataStore.serviceState) {
            changeState(fresh, animate = false)
        }
        return
    }
    if (isDestroyed || isFinishing) return
    if (!DataStore.serviceState.canStop &&
        DataStore.serviceState != BaseService.State.Stopping
    ) {
        return
    }
    connection.disconnect(this)
    connection.connect(this, this)
    delay(400L)
    if (!isDestroyed && !isFinishing && connection.service == null) {
        if (DataStore.serviceState.canStop ||
            DataStore.serviceState == BaseService.State.Stopping
        ) {
            changeState(BaseService.State.Stopped, animate = false)
        }
    }
}
