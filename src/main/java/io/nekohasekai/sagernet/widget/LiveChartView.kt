/*
 * Draws the live graphs' samples (LiveSeries, times in elapsedRealtime) over a sliding window: one
 * line per visible row and column (a row's fields give the series field of each column), a scale
 * from the axis on the left, time ticks and start/switch/stop markers when asked, and a scrub
 * anchor that follows a finger and can be mirrored from another chart.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.LiveSeries
import io.nekohasekai.sagernet.ktx.getColorAttr
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

class LiveChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Formats values for the tags and picks the scale for the largest visible value. */
    interface Axis {
        fun format(value: Double): String
        fun scale(maxOfUpper: Double): Scale
        fun format(value: Float): String = format(value.toDouble())
    }

    /** Top of the scale, the distance of its grid lines and the text of each line. */
    class Scale(val max: Double, val step: Double, val formatter: (Double) -> String)

    /** One legend entry: [fields] holds its series field for each column, in column order. */
    class Row(val key: String, val label: String, val color: Int, val filled: Boolean, val fields: IntArray)

    /** One direction (or the single value); dashed columns draw dashed lines. */
    class Column(val key: String, val label: String, val dashed: Boolean, val filled: Boolean)

    /** kind: 0 started, 1 switched ("old\tnew" or a name), 2 stopped. */
    class Marker(val time: Long, val kind: Int, val text: String)

    private var rows: List<Row> = emptyList()
    private var columns: List<Column> = emptyList()
    private var axis: Axis = percentAxis()
    private var compact = false
    private var timeAxis = false
    private var series: LiveSeries? = null

    /** Row and column of each drawn series, and the order they are drawn in (dashed first). */
    internal var seriesRow = IntArray(0)
    internal var seriesColumn = IntArray(0)
    private var drawOrder: List<Int> = emptyList()

    var windowMs = 120_000L
    var tickMs = 30_000L
    var smooth = true
    var showMarkers = true
    var running = false
    var markers: List<Marker> = emptyList()
    var hiddenRows: Set<String> = emptySet()
    var hiddenColumns: Set<String> = emptySet()

    private var scrubbing = false
    private var anchorMillis = 0L
    private var onScrubChanged: ((Boolean, Long) -> Unit)? = null

    val isScrubActive: Boolean get() = scrubbing

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = max(1f, density / 2)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f * density }
    private val dash = DashPathEffect(floatArrayOf(4f * density, 3f * density), 0f)
    private val path = Path()

    init {
        val secondary = context.getColorAttr(android.R.attr.textColorSecondary)
        textPaint.color = secondary
        gridPaint.color = secondary and 0x33FFFFFF
    }

    fun setup(rows: List<Row>, columns: List<Column>, axis: Axis, compact: Boolean, timeAxis: Boolean = false) {
        this.rows = rows
        this.columns = columns
        this.axis = axis
        this.compact = compact
        this.timeAxis = timeAxis
        val count = rows.size * columns.size
        seriesRow = IntArray(count) { it / columns.size }
        seriesColumn = IntArray(count) { it % columns.size }
        drawOrder = (0 until count).sortedWith(ThenByDescending(compareBy<Int> { seriesRow[it] }, columns, this))
        invalidate()
    }

    fun setData(series: LiveSeries) {
        this.series = series
        invalidate()
    }

    fun setOnScrubChanged(listener: (Boolean, Long) -> Unit) {
        onScrubChanged = listener
    }

    /** Shows another chart's scrub position here, without calling back. */
    fun setExternalAnchor(scrubbing: Boolean, anchorMillis: Long) {
        this.scrubbing = scrubbing
        this.anchorMillis = anchorMillis
        invalidate()
    }

    /** The value of [field] at the sample nearest the scrub anchor, NaN without one. */
    fun scrubbedValueForField(field: Int): Float {
        val data = series ?: return Float.NaN
        val index = nearestIndex(data, anchorMillis)
        return if (scrubbing && index >= 0) data.value(field, index) else Float.NaN
    }

    fun resetView() {
        scrubbing = false
        anchorMillis = 0L
        invalidate()
    }

    /** The window ends at the newest sample, or now while the service runs. */
    private fun windowEnd(data: LiveSeries?): Long {
        val latest = if (data != null && data.size > 0) data.latestTime else 0L
        return if (running) max(latest, android.os.SystemClock.elapsedRealtime()) else latest
    }

    private fun nearestIndex(data: LiveSeries, time: Long): Int {
        var best = -1
        var bestDistance = Long.MAX_VALUE
        for (i in 0 until data.size) {
            val distance = abs(data.time(i) - time)
            if (distance < bestDistance) {
                best = i
                bestDistance = distance
            }
        }
        return best
    }

    private fun visible(seriesIndex: Int): Boolean =
        rows[seriesRow[seriesIndex]].key !in hiddenRows && columns[seriesColumn[seriesIndex]].key !in hiddenColumns

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val data = series ?: return false
        if (data.size == 0 || width <= 0) return false
        val end = windowEnd(data)
        val time = end - windowMs + (event.x.coerceIn(0f, width.toFloat()) / width * windowMs).toLong()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                scrubbing = true
                anchorMillis = time
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scrubbing = false
            else -> return true
        }
        invalidate()
        onScrubChanged?.invoke(scrubbing, anchorMillis)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val data = series
        val end = windowEnd(data)
        val start = end - windowMs
        val labelHeight = if (timeAxis) textPaint.textSize * 1.5f else 0f
        val top = textPaint.textSize
        val chartHeight = height - labelHeight - top
        val w = width.toFloat()

        // The scale follows the largest visible value in the window.
        var peak = 0.0
        if (data != null) for (i in 0 until data.size) {
            if (data.time(i) < start) continue
            for (s in drawOrder) if (visible(s)) {
                val v = data.value(rows[seriesRow[s]].fields[seriesColumn[s]], i)
                if (!v.isNaN()) peak = max(peak, v.toDouble())
            }
        }
        val scale = axis.scale(peak)
        val lines = if (scale.step > 0) (scale.max / scale.step).toInt() else 0
        for (line in 0..lines) {
            val value = line * scale.step
            val y = top + chartHeight - (value / scale.max * chartHeight).toFloat()
            canvas.drawLine(0f, y, w, y, gridPaint)
            if (!compact || line == lines) canvas.drawText(scale.formatter(value), 2f, y - 2f, textPaint)
        }
        if (timeAxis && tickMs > 0) {
            var t = end - (end % tickMs)
            while (t >= start) {
                val x = ((t - start).toFloat() / windowMs) * w
                canvas.drawLine(x, top, x, top + chartHeight, gridPaint)
                val seconds = (end - t) / 1000
                canvas.drawText(if (seconds == 0L) "0" else "-${seconds}s", x, height - 2f, textPaint)
                t -= tickMs
            }
        }

        if (data != null && data.size > 0) for (s in drawOrder) {
            if (!visible(s)) continue
            val row = rows[seriesRow[s]]
            val column = columns[seriesColumn[s]]
            val field = row.fields[seriesColumn[s]]
            linePaint.color = row.color
            linePaint.pathEffect = if (column.dashed) dash else null
            path.reset()
            var started = false
            var firstX = 0f
            var lastX = 0f
            for (i in 0 until data.size) {
                val t = data.time(i)
                if (t < start) continue
                var v = data.value(field, i)
                if (v.isNaN()) continue
                // Smoothing averages each point with its neighbours.
                if (smooth && i > 0 && i < data.size - 1) {
                    val a = data.value(field, i - 1)
                    val b = data.value(field, i + 1)
                    if (!a.isNaN() && !b.isNaN()) v = (a + v + b) / 3f
                }
                val x = ((t - start).toFloat() / windowMs) * w
                val y = top + chartHeight - (v / scale.max * chartHeight).toFloat()
                if (!started) {
                    path.moveTo(x, y)
                    firstX = x
                    started = true
                } else {
                    path.lineTo(x, y)
                }
                lastX = x
            }
            if (!started) continue
            canvas.drawPath(path, linePaint)
            if (row.filled && column.filled) {
                path.lineTo(lastX, top + chartHeight)
                path.lineTo(firstX, top + chartHeight)
                path.close()
                fillPaint.color = row.color and 0x30FFFFFF
                canvas.drawPath(path, fillPaint)
            }
        }

        if (showMarkers && timeAxis) for (marker in markers) {
            if (marker.time < start || marker.time > end) continue
            val x = ((marker.time - start).toFloat() / windowMs) * w
            canvas.drawLine(x, top, x, top + chartHeight, textPaint)
            val text = marker.text.replace('\t', '→')
            if (text.isNotEmpty()) canvas.drawText(text, x + 2f, top, textPaint)
        }

        if (scrubbing && anchorMillis in start..end) {
            val x = ((anchorMillis - start).toFloat() / windowMs) * w
            canvas.drawLine(x, 0f, x, top + chartHeight, textPaint)
        }
    }

    companion object {
        /** [value] with at most [decimals] decimals, trailing zeros dropped. */
        @JvmStatic
        fun trimmed(value: Double, decimals: Int): String {
            val text = String.format(Locale.US, "%.${decimals}f", value)
            return if (decimals > 0 && text.contains('.')) text.trimEnd('0').trimEnd('.') else text
        }

        /** The step of 1, 2, 2.5 or 5 times a power of ten at or above [rough]. */
        @JvmStatic
        fun niceStep(rough: Double): Double {
            if (rough <= 0) return 1.0
            val magnitude = 10.0.pow(floor(log10(rough)))
            val fraction = rough / magnitude
            val nice = when {
                fraction <= 1.0 -> 1.0
                fraction <= 2.0 -> 2.0
                fraction <= 2.5 -> 2.5
                fraction <= 5.0 -> 5.0
                else -> 10.0
            }
            return nice * magnitude
        }

        /** Rates: the tag text. */
        @JvmStatic
        fun contextLabel0(context: Context, value: Double): String =
            Formatter.formatShortFileSize(context, value.toLong().coerceAtLeast(0L)) + "/s"

        /** Rates: the scale text. */
        @JvmStatic
        fun contextLabel1(context: Context, value: Double): String =
            Formatter.formatShortFileSize(context, value.toLong().coerceAtLeast(0L)) + "/s"

        /** Bytes: the tag text. */
        @JvmStatic
        fun contextLabel2(context: Context, value: Double): String =
            Formatter.formatFileSize(context, value.toLong().coerceAtLeast(0L))

        /** Bytes: the scale text. */
        @JvmStatic
        fun contextLabel3(context: Context, value: Double): String =
            Formatter.formatShortFileSize(context, value.toLong().coerceAtLeast(0L))

        @JvmStatic
        fun percentAxis(): Axis = LiveChartViewPercentAxis()

        @JvmStatic
        fun countAxis(): Axis = LiveChartViewCountAxis()

        /** Bytes per second, from 8 KB/s up, in steps of 1024 up to GB/s. */
        @JvmStatic
        fun rateAxis(context: Context): Axis = LiveChartViewUnitAxis(
            LiveChartContextLabeler(context, 0), 8.0 * 1024, 1024.0, 1024.0 * 1024 * 1024,
            LiveChartContextLabeler(context, 1),
        )

        /** Bytes, from 16 MB up, in steps of 1024 up to GB. */
        @JvmStatic
        fun bytesAxis(context: Context): Axis = LiveChartViewUnitAxis(
            LiveChartContextLabeler(context, 2), 16.0 * 1024 * 1024, 1024.0, 1024.0 * 1024 * 1024,
            LiveChartContextLabeler(context, 3),
        )

        @JvmStatic
        fun proxyColor(context: Context): Int = context.getColorAttr(R.attr.colorPrimary)

        @JvmStatic
        fun directColor(context: Context): Int = 0xFF10B981.toInt()

        @JvmStatic
        fun coreColor(context: Context): Int = 0xFFF59E0B.toInt()
    }
}
