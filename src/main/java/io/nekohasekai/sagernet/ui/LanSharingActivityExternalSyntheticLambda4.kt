/*
 * Routes view clicks to one of four static LanSharingActivity click handlers, chosen by classId
 * and given the activity and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// 按 classId 分派到对应的点击回调
class LanSharingActivityExternalSyntheticLambda4(
    val activity: LanSharingActivity,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Ids 0, 1 and 2 are explicit; anything else, not only 3, reaches onCreateLambda26.
        when (classId) {
            0 -> LanSharingActivity.onCreateLambda17(activity, view)
            1 -> LanSharingActivity.onCreateLambda18(activity, view)
            2 -> LanSharingActivity.onCreateLambda20(activity, view)
            else -> LanSharingActivity.onCreateLambda26(activity, view)
        }
    }
}
