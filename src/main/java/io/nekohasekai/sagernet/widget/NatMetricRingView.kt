/*
 * A ring gauge for one NAT test figure (latency, jitter or loss): the arc covers value / max of the
 * circle, and the figure's text is drawn in the middle.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class NatMetricRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 10f
        color = Color.LTGRAY
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 10f
        strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val bounds = RectF()

    /** Fraction of the ring drawn, 0..1; below 0 the figure is unknown and only the track shows. */
    var fraction = -1f
        private set

    /** The text in the middle of the ring. */
    var valueText: String = "--"
        private set

    fun setValue(value: Double, max: Double, text: String, color: Int) {
        fraction = if (value < 0 || max <= 0) -1f else (value / max).toFloat().coerceIn(0f, 1f)
        valueText = text
        arcPaint.color = color
        textPaint.color = color
        invalidate()
    }

    fun reset() {
        fraction = -1f
        valueText = "--"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = ringBounds(this, trackPaint.strokeWidth, bounds)
        if (size <= 0f) return
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)
        if (fraction >= 0f) canvas.drawArc(bounds, -90f, 360f * fraction, false, arcPaint)
        textPaint.textSize = size / 5
        canvas.drawText(valueText, width / 2f, height / 2f + textPaint.textSize / 3, textPaint)
    }
}

/** Sets [bounds] to [view]'s largest centred square, inset by [inset]; gives the square's side. */
internal fun ringBounds(view: View, inset: Float, bounds: RectF): Float {
    val size = minOf(view.width, view.height).toFloat()
    val left = (view.width - size) / 2 + inset
    val top = (view.height - size) / 2 + inset
    bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset)
    return size
}
