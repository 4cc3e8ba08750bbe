/*
 * Dispatches a click over a pair of lists to IperfActivity's confirm handler for classId 0 and to
 * its cancel handler for every other id.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class IperfListPairClickListener(
    val activity: IperfActivity,
    val list: List<*>,
    val otherList: List<*>,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> IperfActivity.onListsConfirmClick(activity, list, otherList, view)
            else -> IperfActivity.onListsCancelClick(activity, list, otherList, view)
        }
    }
}
