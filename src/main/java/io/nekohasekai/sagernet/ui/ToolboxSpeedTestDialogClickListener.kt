/*
 * Routes a dialog button click to the activity's picker confirm handler when classId is 0, and to
 * its dismiss handler otherwise.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

internal class ToolboxSpeedTestDialogClickListener(
    private val activity: ToolboxSpeedTestActivity,
    private val classId: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (classId) {
            0 -> activity.onPickerDialogConfirm(di, i)
            else -> activity.onPickerDialogDismiss(di, i)
        }
    }
}
