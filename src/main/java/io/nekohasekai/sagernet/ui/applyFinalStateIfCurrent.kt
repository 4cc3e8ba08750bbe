/*
 * Finishes a run, doing nothing unless canApplyRun accepts mySeq.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.SpeedTestStateModel

private fun ToolboxSpeedTestActivity.applyFinalStateIfCurrent(
    mySeq: Int,
    finalState: SpeedTestStateModel?,
    requestId: String,
) {
    if (!canApplyRun(mySeq)) return
    // A null final state, or one carrying a different requestId, shows a network error.
    if (finalState != null && finalState.requestId == requestId) applyState(finalState) else showRunFailure(R.string.toolbox_error_network)
}
