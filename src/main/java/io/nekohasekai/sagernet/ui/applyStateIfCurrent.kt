/*
 * Applies a state update only if canApplyRun accepts the run's mySeq.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.SpeedTestStateModel

private fun ToolboxSpeedTestActivity.applyStateIfCurrent(
    mySeq: Int,
    current: SpeedTestStateModel,
) {
    if (canApplyRun(mySeq)) applyState(current)
}
