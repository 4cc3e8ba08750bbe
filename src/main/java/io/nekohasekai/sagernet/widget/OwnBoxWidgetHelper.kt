/*
 * Fills the widgets' RemoteViews: the state, the profile the service runs (or the selected one),
 * its type and latency, the speeds and the session traffic while connected, and the two buttons.
 * Speed samples come from the service notification while a widget big enough to show them exists.
 */
package io.nekohasekai.sagernet.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.RemoteViews
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ServiceNotification
import io.nekohasekai.sagernet.bg.ServiceToggleActivity
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.SwitchActivity

object OwnBoxWidgetHelper {

    /** True while a widget that shows speeds (2x2, 4x2) is on a home screen. */
    @Volatile
    var hasSpeedWidgets = false
        private set

    /** The layout a widget of this size fits, from the sizes the launcher reports in dp. */
    fun layoutFor(manager: AppWidgetManager, id: Int): Int {
        val options = manager.getAppWidgetOptions(id)
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        return when {
            width == 0 && height == 0 -> R.layout.layout_widget_ownbox
            width < 110 && height < 110 -> R.layout.widget_proxy_1x1
            height < 110 -> R.layout.widget_proxy_4x1
            width < 250 -> R.layout.widget_proxy_2x2
            else -> R.layout.widget_proxy_4x2
        }
    }

    private fun showsSpeed(layout: Int) = layout == R.layout.widget_proxy_2x2 || layout == R.layout.widget_proxy_4x2

    fun refreshSpeedWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        hasSpeedWidgets = manager.getAppWidgetIds(ComponentName(context, OwnBoxWidgetProvider::class.java))
            .any { showsSpeed(layoutFor(manager, it)) }
    }

    fun update(context: Context, manager: AppWidgetManager, ids: IntArray, speed: SpeedDisplayData? = null) {
        val state = DataStore.liveServiceState
        val profileId = DataStore.baseService?.data?.proxy?.profile?.id ?: DataStore.selectedProxy
        val profile = runCatching { SagerDatabase.proxyDao.getById(profileId) }.getOrNull()
        var speedShown = false
        for (id in ids) {
            val layout = layoutFor(manager, id)
            val views = RemoteViews(context.packageName, layout)
            views.setTextViewText(R.id.widget_title, profile?.displayName() ?: context.getString(R.string.widget_no_profile))
            views.setTextViewText(R.id.widget_status, context.getString(stateText(state)))
            views.setImageViewResource(
                R.id.widget_toggle_btn,
                if (state.canStop) R.drawable.ic_service_active else R.drawable.ic_service_idle,
            )
            views.setImageViewResource(
                R.id.widget_status_dot,
                if (state.connected) R.drawable.ic_service_active else R.drawable.ic_service_idle,
            )
            views.setOnClickPendingIntent(R.id.widget_toggle_btn, ServiceToggleActivity.pendingIntent(context))
            views.setTextViewText(R.id.widget_switch_text, context.getString(R.string.notification_switch))
            views.setOnClickPendingIntent(
                R.id.widget_switch_btn, PendingIntent.getActivity(
                    context, 1002,
                    Intent(context, SwitchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            views.setOnClickPendingIntent(R.id.widget_info_area, SagerNet.configureIntent(context))
            views.setTextViewText(R.id.widget_type, profile?.displayType().orEmpty())
            views.setTextViewText(
                R.id.widget_latency,
                profile?.ping?.takeIf { it > 0 }?.let { context.getString(R.string.widget_latency_ms, it) }.orEmpty(),
            )
            val shown = showsSpeed(layout)
            speedShown = speedShown || shown
            if (shown) {
                val data = speed?.takeIf { state.connected } ?: SpeedDisplayData()
                fun rate(bytes: Long) = context.getString(R.string.speed, Formatter.formatFileSize(context, bytes))
                views.setTextViewText(R.id.widget_speed, "↑ ${rate(data.txRateProxy)}  ↓ ${rate(data.rxRateProxy)}")
                views.setTextViewText(
                    R.id.widget_traffic_total,
                    context.getString(
                        R.string.widget_traffic_total,
                        Formatter.formatFileSize(context, data.txTotal),
                        Formatter.formatFileSize(context, data.rxTotal),
                    ),
                )
                views.setViewVisibility(R.id.widget_speed, if (state.connected) View.VISIBLE else View.GONE)
            }
            manager.updateAppWidget(id, views)
        }
        if (speedShown) hasSpeedWidgets = true else refreshSpeedWidgets(context)
    }

    /** A speed sample from [source], the running service's notification. */
    fun updateSpeed(source: ServiceNotification, profileId: Long, speed: SpeedDisplayData) {
        val context = SagerNet.application
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, OwnBoxWidgetProvider::class.java))
        if (ids.isNotEmpty()) update(context, manager, ids, speed)
    }

    private fun stateText(state: BaseService.State) = when (state) {
        BaseService.State.Connecting -> R.string.connecting
        BaseService.State.Connected -> R.string.connected
        BaseService.State.Stopping -> R.string.stopping
        BaseService.State.Suspended -> R.string.suspended
        else -> R.string.not_connected
    }
}
