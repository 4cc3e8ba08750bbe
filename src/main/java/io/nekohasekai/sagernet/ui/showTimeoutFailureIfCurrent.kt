/*
 * Reports a timed-out run only when canApplyRun accepts mySeq.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

import kotlin.jvm.internal.Ref

private fun ToolboxSpeedTestActivity.showTimeoutFailureIfCurrent(
    mySeq: Int,
    missing: Ref.IntRef,
) {
    if (canApplyRun(mySeq)) {
        // Once missing reaches 10, the route-lost message replaces the timeout message.
        showRunFailure(if (missing.element >= 10) R.string.toolbox_speed_route_lost else R.string.toolbox_speed_run_timeout)
    }
}
