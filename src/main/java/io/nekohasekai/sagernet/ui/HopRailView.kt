/*
 * Draws the vertical connector rail and round marker beside one hop row; the hop's position in the
 * configured list decides which line segments appear, and dp converts density-independent sizes to
 * whole pixels.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.graphics.ColorUtils
import io.nekohasekai.sagernet.ui.NodeTopologyPopup.DisplayHop
import kotlin.math.roundToInt

internal class HopRailView(
    private val activity: MainActivity,
    private val hop: DisplayHop,
    private val configuredHops: List<DisplayHop>,
    private val surface: Int,
    private val accentText: Int,
) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val markerY = dp(activity, 10).toFloat()
        // Identity comparison, so only this exact list element counts as first or last; first()
        // and last() throw if configuredHops is empty.
        val first = hop === configuredHops.first()
        val last = hop === configuredHops.last()
        paint.color = ColorUtils.blendARGB(surface, accentText, 0.30f)
        paint.strokeWidth = dp(activity, 2).toFloat()
        if (!first) {
            canvas.drawLine(x, 0f, x, markerY, paint)
        }
        if (!last) {
            // The lower segment runs 4dp past the view's own bottom edge.
            canvas.drawLine(x, markerY, x, height + dp(activity, 4).toFloat(), paint)
        }
        paint.color = accentText
        canvas.drawCircle(
            x,
            markerY,
            dp(activity, if (!first && !last) 3 else 4).toFloat(),
            paint,
        )
    }
}

internal fun dp(activity: MainActivity, value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()
