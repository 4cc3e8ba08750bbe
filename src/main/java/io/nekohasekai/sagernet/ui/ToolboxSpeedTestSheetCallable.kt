/*
 * Defers one of two sheet actions as a no-argument function: classId 0 builds the speed sheet, and
 * any other value runs onSheetShown with first cast to BottomSheetDialog.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ToolboxSpeedTestSheetCallable(
    private val first: Any?,
    private val activity: ToolboxSpeedTestActivity,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> ToolboxSpeedTestActivity.buildSpeedSheet(
                first as ToolboxSpeedTestActivity.SpeedSheet,
                activity
            )
            else -> ToolboxSpeedTestActivity.onSheetShown(first as BottomSheetDialog, activity)
        }
}
