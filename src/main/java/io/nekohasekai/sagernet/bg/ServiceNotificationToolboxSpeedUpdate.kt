/*
 * Clears a toolbox speed sample once it goes stale. It waits three intervals, at least 3000 ms,
 * then under buildLock clears the sample only if the notification still holds this exact one.
 */
package io.nekohasekai.sagernet.bg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class ServiceNotificationToolboxSpeedUpdate(
    private val interval: Int,
    private val notification: ServiceNotification,
    private val sample: ServiceNotification.ToolboxSpeed,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An interval of 500 gives max(1500, 3000) = 3000 ms; an interval of 2000 gives 6000 ms.
        delay(maxOf(interval * 3L, 3000L))
        notification.buildLock.withLock {
            // The identity check keeps a newer sample, posted during the delay, from being
            // cleared.
            if (notification.toolboxSpeed === sample) {
                notification.clearToolboxSpeedLocked()
            }
        }
    }
}
