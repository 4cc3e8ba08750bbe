/*
 * Draws one stacked bar per day (proxy at the bottom, direct on top) scaled to the largest day,
 * with the day's label under it; the highlighted day is drawn in full and the others dimmed. A tap
 * on a bar hands its item to onBarSelected.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import io.nekohasekai.sagernet.ktx.getColorAttr

class DailyBarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** One day: [day] as TrafficStatsDb writes it, [label] as shown under the bar. */
    data class BarItem(val day: String, val label: String, val proxyBytes: Long, val directBytes: Long) {
        val totalBytes: Long get() = proxyBytes + directBytes
    }

    var onBarSelected: ((BarItem) -> Unit)? = null
    var highlightedDay: String? = null

    var bars: List<BarItem> = emptyList()
        private set

    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
        color = context.getColorAttr(android.R.attr.textColorSecondary)
    }
    private var proxyColor = 0
    private var directColor = 0

    fun setData(bars: List<BarItem>, proxyColor: Int, directColor: Int) {
        this.bars = bars.toList()
        this.proxyColor = proxyColor
        this.directColor = directColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bars.isEmpty() || width <= 0 || height <= 0) return
        val maxTotal = bars.maxOf { it.totalBytes }.coerceAtLeast(1L).toFloat()
        val slot = width.toFloat() / bars.size
        val barWidth = slot * 0.6f
        val labelHeight = textPaint.textSize * 1.5f
        val chartHeight = height - labelHeight
        // Only a few labels fit on 30 bars, so every n-th is written.
        val labelEvery = ((textPaint.textSize * 3) / slot).toInt().coerceAtLeast(1)
        bars.forEachIndexed { index, bar ->
            val left = index * slot + (slot - barWidth) / 2
            val proxyHeight = bar.proxyBytes / maxTotal * chartHeight
            val directHeight = bar.directBytes / maxTotal * chartHeight
            val alpha = if (highlightedDay == null || highlightedDay == bar.day) 0xFF else 0x80
            barPaint.color = proxyColor
            barPaint.alpha = alpha
            canvas.drawRect(left, chartHeight - proxyHeight, left + barWidth, chartHeight, barPaint)
            barPaint.color = directColor
            barPaint.alpha = alpha
            canvas.drawRect(left, chartHeight - proxyHeight - directHeight, left + barWidth, chartHeight - proxyHeight, barPaint)
            if (index % labelEvery == 0 || index == bars.lastIndex) {
                canvas.drawText(bar.label, index * slot + slot / 2, height - 2f, textPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bars.isEmpty() || width <= 0) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val index = (event.x / width * bars.size).toInt().coerceIn(0, bars.lastIndex)
            onBarSelected?.invoke(bars[index])
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
