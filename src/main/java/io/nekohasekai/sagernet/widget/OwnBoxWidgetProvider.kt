/*
 * The home-screen widget. One provider serves the four sizes: each widget gets the layout its size
 * fits (OwnBoxWidgetHelper.layoutFor). Its toggle button starts or stops the service through
 * ServiceToggleActivity, its switch button opens SwitchActivity.
 */
package io.nekohasekai.sagernet.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle

class OwnBoxWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        OwnBoxWidgetHelper.update(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        OwnBoxWidgetHelper.update(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        OwnBoxWidgetHelper.refreshSpeedWidgets(context)
    }

    companion object {
        /** Redraws every widget on the home screens. */
        fun updateWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, OwnBoxWidgetProvider::class.java))
            if (ids.isNotEmpty()) OwnBoxWidgetHelper.update(context, manager, ids)
        }
    }
}
