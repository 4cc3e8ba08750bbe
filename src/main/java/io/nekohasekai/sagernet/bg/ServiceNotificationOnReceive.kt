/*
 * Coroutine body that reapplies the theme to the app and to the service, then redraws the
 * notification. With live updates on, it delegates to refreshLiveUpdate. Otherwise it rebuilds the
 * actions, reapplies branding through useBuilder, and posts.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.CoroutineScope

class ServiceNotificationOnReceive(private val notification: ServiceNotification) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Theme.apply(app)
        Theme.apply(notification.service as Context)
        if (DataStore.liveUpdateEnabled) {
            notification.refreshLiveUpdate()
        } else {
            notification.updateActions()
            notification.useBuilder { builder -> notification.applyNotificationBranding(builder) }
            // update runs last, so the posted notification already has the new actions and
            // branding.
            notification.update()
        }
    }
}
