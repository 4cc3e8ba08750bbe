/*
 * Points the proxy's looper at the new profile and wakes it, then refreshes the notification title
 * and widgets and broadcasts the new profile id to callbacks.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider

/**
 * Restart selector polling on the new node, refresh the notification and widgets,
 * and tell the callbacks about the selector change.
 */
internal suspend fun refreshSelectorAndWidgets(
    proxy: ProxyInstance,
    newProfileId: Long,
    service: BaseService.Interface,
    newTitle: String,
) {
    // Both looper calls are skipped when the proxy has no looper.
    proxy.looper?.selectMain(newProfileId)
    proxy.looper?.triggerWakeup()

    service.data.notification?.refresh(newTitle)
    // A widget failure is discarded so the callback broadcast still runs.
    try {
        OwnBoxWidgetProvider.updateWidgets(SagerNet.application)
    } catch (_: Throwable) {
    }
    service.data.binder.broadcast {
        it.cbSelectorUpdate(newProfileId)
    }
}
