/*
 * Lets a mostly horizontal swipe that starts over the content open the start drawer. ACTION_DOWN
 * records the press point and decides whether the touch is eligible. The first move beyond touch
 * slop either replays the gesture to DrawerLayout from the start edge or gives up. Once
 * DrawerLayout takes the replayed gesture, onTouchEvent shifts every later event by the stored
 * offset until ACTION_UP or ACTION_CANCEL.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import kotlin.math.abs

/**
 * Lets a horizontal drag that starts inside the content open the start drawer.
 *
 * A drag that leaves the touch slop towards the content is replayed to DrawerLayout as if
 * ACTION_DOWN had happened at the drawer edge; the following events are shifted by the same
 * offset so the drawer follows the finger.
 */
class HomeDrawerLayout @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : DrawerLayout(context, attributeSet) {

    /** Decides from raw screen coordinates whether a touch may start the drawer gesture. */
    var canStartFromList: ((Int, Int) -> Boolean)? = null

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * Non-null only while a replayed gesture is being handled; null means events reach
     * DrawerLayout unchanged.
     */
    private var offset: Float? = null
    /**
     * Set on ACTION_DOWN and cleared by the first decisive move or by any other action, so the
     * replay is tried at most once per gesture.
     */
    private var eligible = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            offset = null
            downX = event.x
            downY = event.y
            // Use the current window gesture insets only to decide eligibility.
            val insets = ViewCompat.getRootWindowInsets(this)
            val systemLeft = insets?.getInsets(WindowInsetsCompat.Type.systemGestures())?.left ?: 0
            val systemRight = insets?.getInsets(WindowInsetsCompat.Type.systemGestures())?.right ?: 0
            // Eligible presses must lie outside both the 24dp margin and the system gesture inset
            // on each side; at density 2.75 with zero insets, the press needs 66 < x < width - 66.
            val dipEdge = (24 * resources.displayMetrics.density).toInt()
            val localEdge = maxOf(dipEdge, systemLeft)
            val rightEdge = width - maxOf(dipEdge, systemRight)
            eligible = !isDrawerVisible(Gravity.START) &&
                getDrawerLockMode(Gravity.START) == LOCK_MODE_UNLOCKED &&
                downX > localEdge && downX < rightEdge &&
                canStartFromList?.invoke(event.rawX.toInt(), event.rawY.toInt()) == true
            super.onInterceptTouchEvent(event)
        }
        MotionEvent.ACTION_MOVE -> if (eligible) {
            val dx = event.x - downX
            val dy = abs(event.y - downY)
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            // Still a single stationary press within touch slop and before long press: keep waiting.
            if (event.pointerCount == 1 && event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout() &&
                dy <= slop && abs(dx) <= slop
            ) super.onInterceptTouchEvent(event) else {
                // Cleared before the decision, so later moves in this gesture go straight to
                // DrawerLayout.
                eligible = false
                val towardContent = if (rtl) -dx else dx
                var intercepted = false
                // Needs a single pointer, no long press, and a start-to-content travel that beats
                // both slop and 1.6 times the vertical travel. With slop 16 and dy 10 the bar is
                // 16, so dx 20 passes; with dy 15 the bar is 24 and it fails.
                if (event.pointerCount == 1 && event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout() &&
                    towardContent > maxOf(slop.toFloat(), dy * 1.6f)
                )
                {
                // The synthetic down sits 1px inside the start side, which is the right side in
                // RTL.
                val edge = if (rtl) width - 1f else 1f
                // With downX 300 in LTR, injectedDx is -299, and every replayed event is shifted
                // by that same amount.
                val injectedDx = edge - downX
                val injected = MotionEvent.obtain(
                    event.downTime, event.downTime, MotionEvent.ACTION_DOWN,
                    downX + injectedDx, downY, event.metaState
                )
                val moved = MotionEvent.obtain(event)
                try {
                    // The synthetic down's result is ignored; only the shifted move decides
                    // whether the drawer takes over.
                    super.onInterceptTouchEvent(injected)
                    moved.offsetLocation(injectedDx, 0f)
                    if (super.onInterceptTouchEvent(moved)) {
                        offset = injectedDx
                        intercepted = true
                    }
                } finally {
                    injected.recycle()
                    moved.recycle()
                }
                }
                // If the replay is skipped or refused, the real move still goes to DrawerLayout.
                intercepted || super.onInterceptTouchEvent(event)
            }
        } else super.onInterceptTouchEvent(event)
        else -> {
            eligible = false
            super.onInterceptTouchEvent(event)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without an offset, events pass through unchanged. True is returned either way, so this
        // view keeps receiving the rest of the gesture.
        val translation = offset ?: run {
            super.onTouchEvent(event)
            return true
        }
        val moved = MotionEvent.obtain(event)
        try {
            moved.offsetLocation(translation, 0f)
            super.onTouchEvent(moved)
        } finally {
            moved.recycle()
            // The offset is cleared when the gesture ends, so the next gesture starts unshifted.
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) offset = null
        }
        return true
    }
}
