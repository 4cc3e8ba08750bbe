/*
 * Lets one listener class serve six buttons, chosen by classId: 0 starts, 1 selects a server, 2
 * retests, 3 shows history, 4 shares, and any other value opens settings.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

internal class ToolboxSpeedTestButtonClickListener(
    private val activity: ToolboxSpeedTestActivity,
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> activity.onStartTest(view)
            1 -> activity.onSelectServer(view)
            2 -> activity.onRetest(view)
            3 -> activity.onShowHistory(view)
            4 -> activity.onShareResult(view)
            else -> activity.onOpenSettings(view)
        }
    }
}
