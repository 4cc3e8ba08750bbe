/*
 * Runs an iperf client test through Libcore, pushing each parsed progress state to the activity on
 * the main dispatcher, then applying the final state and refreshing the action button.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import libcore.Libcore

internal suspend fun IperfActivity.startIperfClient(paramsJson: String) {
    val stateCallback = IperfActivityCallbacks(this, 1)
    // The client call blocks until the test ends and returns the final state
    val finalState = ToolboxModels.parseIperfState(Libcore.startIperfClient(paramsJson, stateCallback))
    onMainDispatcher {
        // Skips UI work once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return@onMainDispatcher
        finalState?.let { applyState(it) }
        updateActionButtonUi()
    }
}
