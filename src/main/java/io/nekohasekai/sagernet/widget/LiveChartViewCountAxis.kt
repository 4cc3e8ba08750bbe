/*
 * Provides a chart axis for whole-number counts: labels carry no decimals and the ticks stay on
 * integers.
 */
package io.nekohasekai.sagernet.widget

import kotlin.math.ceil
import kotlin.math.max

class LiveChartViewCountAxis : LiveChartView.Axis {
    override fun format(value: Double): String = LiveChartView.trimmed(value, 0)

    override fun scale(maxOfUpper: Double): LiveChartView.Scale {
        // The floor of 4 gives an all-zero series the same scale as a peak of 4.
        val rough = max(maxOfUpper, 4.0) / 4
        var step = LiveChartView.niceStep(rough)
        // A 2.5 step would put ticks on fractions, so it becomes 2, and steps are never below 1.
        if (step == 2.5) step = 2.0
        step = max(1.0, step)
        // The 1e-9 keeps an exact multiple from rounding up one step. A peak of 8 with step 2
        // gives top 8, not 10.
        val top = ceil(max(maxOfUpper, 4.0) / step - 1e-9) * step
        return LiveChartView.Scale(max = top, step = step) { LiveChartView.trimmed(it, 0) }
    }
}
