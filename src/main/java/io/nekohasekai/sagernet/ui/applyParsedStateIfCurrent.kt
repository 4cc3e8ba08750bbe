/*
 * Applies a parsed state only while canApplyRun accepts mySeq.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.SpeedTestStateModel

private fun ToolboxSpeedTestActivity.applyParsedStateIfCurrent(
    mySeq: Int,
    parsed: SpeedTestStateModel,
) {
    if (canApplyRun(mySeq)) applyState(parsed)
}
