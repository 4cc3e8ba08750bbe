/*
 * Applies iperf client states to IperfActivity, dropping any update that arrives once the activity
 * is finishing or destroyed.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.IperfStateModel

internal fun IperfActivity.applyClientFinalState(finalState: IperfStateModel?) {
    if (isFinishing || isDestroyed) return
    if (finalState != null) {
        applyState(finalState)
    }
    // Even a null final state ends the run, so the action button is always refreshed with
    // clientRunning false.
    clientRunning = false
    updateActionButtonUi()
}

internal fun IperfActivity.applyParsedClientState(parsed: IperfStateModel) {
    if (isFinishing || isDestroyed) return
    applyState(parsed)
}
