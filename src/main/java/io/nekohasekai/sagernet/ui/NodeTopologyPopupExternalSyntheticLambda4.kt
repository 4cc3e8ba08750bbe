/*
 * Click listener that forwards a tap and its two frame layouts to NodeTopologyPopup: classId 0
 * calls onClickFirst, any other value calls onClickSecond.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.FrameLayout

class NodeTopologyPopupExternalSyntheticLambda4(
    private val first: FrameLayout, private val second: FrameLayout, private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> NodeTopologyPopup.onClickFirst(first, second, view)
            else -> NodeTopologyPopup.onClickSecond(first, second, view)
        }
    }
}
