/*
 * Shows the route-lost failure, but only when canApplyRun accepts mySeq.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

private fun ToolboxSpeedTestActivity.showRouteLostIfCurrent(mySeq: Int) {
    if (canApplyRun(mySeq)) showRunFailure(R.string.toolbox_speed_route_lost)
}
