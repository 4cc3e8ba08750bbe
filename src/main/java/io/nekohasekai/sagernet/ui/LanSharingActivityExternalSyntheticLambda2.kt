/*
 * Turns a view click into a call that hands a stored LanSharingActivityExternalSyntheticLambda1
 * function, not an activity, to one of two static click handlers.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// 按 classId 把点击事件连同回调交给对应的处理方法
class LanSharingActivityExternalSyntheticLambda2(
    val action: LanSharingActivityExternalSyntheticLambda1,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only id 0 selects clickLambda0; every other value selects clickLambda1.
        when (classId) {
            0 -> LanSharingActivity.clickLambda0(action, view)
            else -> LanSharingActivity.clickLambda1(action, view)
        }
    }
}
