/*
 * Routes a click to one of four static IperfActivity list handlers, passing the stored activity
 * and list along with the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class IperfListClickListener(
    val activity: IperfActivity,
    val list: List<*>,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> IperfActivity.onListActionClick(activity, list, view)
            1 -> IperfActivity.onListMenuClick(activity, list, view)
            // Ids 0 to 2 map one-to-one; any other classId, such as 3 or -1, reaches the reset
            // handler.
            2 -> IperfActivity.onListToggleClick(activity, list, view)
            else -> IperfActivity.onListResetClick(activity, list, view)
        }
    }
}
