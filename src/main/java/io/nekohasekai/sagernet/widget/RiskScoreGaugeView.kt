/*
 * The risk score gauge of the exit-IP details sheet: a half ring from low (left) to high (right)
 * with the arc up to the score in the severity colour. A score below 0 draws the empty track only.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils

class RiskScoreGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 0 to 100, or -1 when there is no report. */
    var score = -1
        private set
    private var color = 0

    private val stroke = 10 * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
    }
    private val arc = Paint(track)
    private val bounds = RectF()

    fun setScore(score: Int, color: Int) {
        this.score = score.coerceAtMost(100)
        this.color = color
        contentDescription = if (score >= 0) score.toString() else null
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize((160 * resources.displayMetrics.density).toInt(), widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(width / 2 + stroke.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val half = stroke / 2
        val size = minOf(width - stroke, (height - stroke) * 2)
        val left = (width - size) / 2
        bounds.set(left, half, left + size, half + size)
        track.color = ColorUtils.setAlphaComponent(color, 0x33)
        canvas.drawArc(bounds, 180f, 180f, false, track)
        if (score >= 0) {
            arc.color = color
            canvas.drawArc(bounds, 180f, 180f * score / 100f, false, arc)
        }
    }
}
