/*
 * Provides a chart axis for percentages, with a floor of 5% and a ceiling of 100%.
 */
package io.nekohasekai.sagernet.widget

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class LiveChartViewPercentAxis : LiveChartView.Axis {
    /**
     * Values under 10 keep one decimal place, larger ones none.
     */
    override fun format(value: Double): String = LiveChartView.trimmed(value, if (value < 10) 1 else 0) + "%"

    override fun scale(maxOfUpper: Double): LiveChartView.Scale {
        val step = LiveChartView.niceStep(max(maxOfUpper, 5.0) / 4)
        // The top is capped at 100, so a step that overshoots still never draws a scale past 100%.
        val top = min(100.0, ceil(max(maxOfUpper, 5.0) / step - 1e-9) * step)
        return LiveChartView.Scale(max = top, step = step) { "${LiveChartView.trimmed(it, 1)}%" }
    }
}
