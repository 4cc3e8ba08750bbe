/*
 * Draws the download and upload samples of a toolbox speed test (Mbit/s) as two lines on one
 * scale, the fastest sample of either at the top.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Both lines share one vertical scale: the largest sample of either list sits near the top. A slow
 * upload therefore reads as small next to a fast download instead of filling the height.
 */
class DualSpeedChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val downloadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    /**
     * Copies downloadPaint's stroke style and width, so both lines are drawn alike; setSamples
     * then gives each paint its own colour.
     */
    private val uploadPaint = Paint(downloadPaint)
    private val path = Path()

    var downloadSamples: List<Double> = emptyList()
        private set
    var uploadSamples: List<Double> = emptyList()
        private set

    fun setSamples(download: List<Double>, upload: List<Double>, downloadColor: Int, uploadColor: Int) {
        // Both lists are copied, so later changes to a caller's mutable list do not alter what is
        // drawn.
        downloadSamples = download.toList()
        uploadSamples = upload.toList()
        downloadPaint.color = downloadColor
        uploadPaint.color = uploadColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // With no samples, or none above zero, nothing is drawn, which also keeps the scaling
        // below from dividing by zero.
        val max = (downloadSamples + uploadSamples).maxOrNull()?.takeIf { it > 0 } ?: return
        drawLine(canvas, downloadSamples, max, downloadPaint)
        drawLine(canvas, uploadSamples, max, uploadPaint)
    }

    private fun drawLine(canvas: Canvas, samples: List<Double>, max: Double, paint: Paint) {
        if (samples.isEmpty()) return
        val h = height.toFloat()
        // The points spread over the full width: 5 samples give a step of width / 4.
        val step = if (samples.size > 1) width.toFloat() / (samples.size - 1) else width.toFloat()
        // One Path is reused for both lines, so it is cleared before each.
        path.reset()
        samples.forEachIndexed { index, value ->
            val y = h - (value / max * (h - paint.strokeWidth)).toFloat()
            if (index == 0) path.moveTo(0f, y) else path.lineTo(index * step, y)
        }
        canvas.drawPath(path, paint)
    }
}
