/*
 * The suspending part of SagerConnection.Callback: a Java interface cannot declare a suspend
 * function, so Callback extends this one. dispatchTrafficUpdate runs it on the main thread for the
 * Java connection.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.aidl.TrafficDataBatch
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

interface TrafficCallback {
    suspend fun cbTrafficUpdate(batch: TrafficDataBatch) {
    }
}

fun dispatchTrafficUpdate(callback: TrafficCallback, batch: TrafficDataBatch) {
    runOnMainDispatcher { callback.cbTrafficUpdate(batch) }
}
