/*
 * Drives the activity's periodic device poll from a coroutine scope.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 每 2 秒轮询一次客户端设备，直到协程被取消。
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.pollClientDevicesLoop(
    activity: LanSharingActivity,
) {
    while (isActive) {
        activity.pollClientDevices()
        // delay is cancellable, so cancelling the scope also ends the loop during the wait, not
        // only at the isActive check.
        delay(2000)
    }
}
