/*
 * Sends the service state's ordinal, the active profile name and the message to every registered
 * callback.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback

suspend fun BaseService.Binder.broadcastStateChanged(state: BaseService.State, msg: String?) {
    val profileName = profileName
    broadcast(ServiceNotificationLambda8(state, profileName, msg, 1))
}

/** One callback's part of broadcastStateChanged. */
fun stateChangedLambda(state: BaseService.State, profileName: String?, msg: String?, item: ISagerNetServiceCallback) {
    item.stateChanged(state.ordinal, profileName, msg)
}
