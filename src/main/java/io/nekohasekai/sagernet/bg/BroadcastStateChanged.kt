/*
 * Sends the service state's ordinal, the active profile name and the message to every registered
 * callback.
 */
package io.nekohasekai.sagernet.bg

suspend fun BaseService.Binder.broadcastStateChanged(state: BaseService.State, msg: String?) {
    val profileName = profileName
    broadcast { item ->
        item.stateChanged(state.ordinal, profileName, msg)
    }
}
