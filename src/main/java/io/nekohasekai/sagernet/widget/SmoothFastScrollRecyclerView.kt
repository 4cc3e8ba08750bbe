/*
 * The profile list: a RecyclerView that keeps its vertical scrollbar (the fast-scroll thumb) and
 * scrolls a long jump by snapping close to the target first, then gliding the last screen.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SmoothFastScrollRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun smoothScrollToPosition(position: Int) {
        val manager = layoutManager as? LinearLayoutManager
        if (manager != null) {
            val first = manager.findFirstVisibleItemPosition()
            val span = (manager.findLastVisibleItemPosition() - first).coerceAtLeast(1)
            if (first >= 0 && kotlin.math.abs(position - first) > span * 3) {
                manager.scrollToPositionWithOffset(if (position > first) position - span else position + span, 0)
            }
        }
        super.smoothScrollToPosition(position)
    }
}
