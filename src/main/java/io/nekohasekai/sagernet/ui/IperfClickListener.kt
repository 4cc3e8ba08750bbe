/*
 * Sends a click from one of IperfActivity's buttons to its matching static handler chosen by
 * classId: 0 action, 1 server mode, 2 client mode, 3 clear log, any other id copy result.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class IperfClickListener(
    val activity: IperfActivity,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> IperfActivity.onActionButtonClick(activity, view)
            1 -> IperfActivity.onServerModeClick(activity, view)
            2 -> IperfActivity.onClientModeClick(activity, view)
            3 -> IperfActivity.onClearLogClick(activity, view)
            else -> IperfActivity.onCopyResultClick(activity, view)
        }
    }
}
