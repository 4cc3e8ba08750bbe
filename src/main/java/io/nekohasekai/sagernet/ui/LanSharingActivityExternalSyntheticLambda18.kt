/*
 * Adapts dialog button clicks into calls on static LanSharingActivity handlers, passing along the
 * activity, the dialog and the pressed button index.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

// 按 classId 分派到对应的对话框按钮回调
class LanSharingActivityExternalSyntheticLambda18(
    val activity: LanSharingActivity,
    val classId: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        // Ids 0 and 1 select the first two handlers; any other id selects
        // confirmDisconnectConnectionLambda37.
        when (classId) {
            0 -> LanSharingActivity.disconnectConnectionLambda36(activity, dialogInterface, which)
            1 -> LanSharingActivity.parseNetldrOutputLambda10(activity, dialogInterface, which)
            else -> LanSharingActivity.confirmDisconnectConnectionLambda37(activity, dialogInterface, which)
        }
    }
}
