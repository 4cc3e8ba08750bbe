/*
 * The toolbox speed test's gauge: a 240 degree arc filled by the current speed on a scale that
 * grows in steps (100, 500, 1000 Mbit/s and on), with the speed in the middle.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SpeedGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 16f
        strokeCap = Paint.Cap.ROUND
        color = Color.LTGRAY
    }
    private val arcPaint = Paint(trackPaint)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val bounds = RectF()

    /** Current speed in Mbit/s. */
    var speed = 0.0
        private set

    /** The top of the scale, the first step at or above the speed. */
    val scaleMax: Double
        get() = SCALE_STEPS.firstOrNull { speed <= it } ?: (Math.ceil(speed / 1000.0) * 1000.0)

    fun setSpeed(mbps: Double, color: Int) {
        speed = mbps.coerceAtLeast(0.0)
        arcPaint.color = color
        textPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = ringBounds(this, trackPaint.strokeWidth, bounds)
        if (size <= 0f) return
        canvas.drawArc(bounds, START_ANGLE, SWEEP, false, trackPaint)
        val sweep = (speed / scaleMax).toFloat().coerceIn(0f, 1f) * SWEEP
        if (sweep > 0f) canvas.drawArc(bounds, START_ANGLE, sweep, false, arcPaint)
        textPaint.textSize = size / 6
        canvas.drawText(String.format("%.1f", speed), width / 2f, height / 2f + textPaint.textSize / 3, textPaint)
    }

    companion object {
        private const val START_ANGLE = 150f
        private const val SWEEP = 240f
        private val SCALE_STEPS = listOf(100.0, 500.0, 1000.0)
    }
}
