/*
 * Plays a staggered slide-in of the drawer's rows each time the drawer starts opening from closed,
 * and refreshes the proxy mode card once it is fully open. The shared BooleanRef is set when the
 * slide offset is near zero and cleared once the cascade has played, so one opening gesture plays
 * it once.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import io.nekohasekai.sagernet.ui.motion.SmoothMotion
import kotlin.jvm.internal.Ref

internal class DrawerCascadeListener(
    private val drawerCascadeArmed: Ref.BooleanRef,
    private val activity: MainActivity,
) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerOpened(drawerView: View) {
        activity.updateProxyModeCard()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // The cascade is armed near fully closed and plays only after the offset passes 0.04, so
        // it starts once per opening and not on every slide frame.
        if (slideOffset <= 0.01f) {
            drawerCascadeArmed.element = true
        } else if (drawerCascadeArmed.element && slideOffset > 0.04f) {
            drawerCascadeArmed.element = false
            if (SmoothMotion.isEnabled()) {
                val distance = -activity.dp(16).toFloat()
                var rank = 0
                // Visible menu items cap their delay at 110ms, the footer buttons at 120ms
                val animatedViews = buildList {
                    val drawerMenuItems = activity.drawerMenuItems
                    // Hidden rows and rows of near-zero height are skipped, so they take no rank
                    // and don't delay the rows after them.
                    repeat(drawerMenuItems.childCount) { index ->
                        activity.drawerMenuItems.getChildAt(index)
                            .takeIf { it.visibility == View.VISIBLE && it.height > 4 }
                            ?.let { add(it to 110L) }
                    }
                    add(activity.drawerSettingsButton to 120L)
                    add(activity.drawerAboutButton to 120L)
                }
                animatedViews.forEach { (view, maxDelay) ->
                    val delay = (rank * 15L).coerceAtMost(maxDelay)
                    rank++
                    view.animate().cancel()
                    // Cancelling first, then setting the start values, makes each view jump 16dp
                    // left and fade before easing back, instead of continuing an earlier run.
                    view.translationX = distance
                    view.alpha = 0.35f
                    view.animate()
                        .translationX(0f)
                        .alpha(1f)
                        .setStartDelay(delay)
                        .setDuration(220L)
                        .setInterpolator(SmoothMotion.smoothOutInterpolator)
                        .start()
                }
            }
        }
    }
}
