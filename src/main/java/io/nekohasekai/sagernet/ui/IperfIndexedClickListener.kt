/*
 * Binds a fixed index to a click so edit, delete and move actions on one list entry reach
 * IperfActivity, which receives both lists, that index and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class IperfIndexedClickListener(
    val activity: IperfActivity,
    val list: List<*>,
    val index: Int,
    val otherList: List<*>,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> IperfActivity.onIndexedEditClick(activity, list, index, otherList, view)
            1 -> IperfActivity.onIndexedDeleteClick(activity, list, index, otherList, view)
            // Any classId other than 0, 1 or 2 moves the entry down.
            2 -> IperfActivity.onIndexedMoveUpClick(activity, list, index, otherList, view)
            else -> IperfActivity.onIndexedMoveDownClick(activity, list, index, otherList, view)
        }
    }
}
