/*
 * Scales an axis for unit-based values by dividing the peak by powers of base, so tick numbers
 * stay small. Step and max are then multiplied back into original units for the labeler.
 */
package io.nekohasekai.sagernet.widget

import kotlin.math.ceil
import kotlin.math.max

class LiveChartViewUnitAxis(
    private val formatter: (Double) -> String,
    private val floorValue: Double,
    private val base: Double,
    private val largest: Double,
    private val labeler: (Double) -> String
) : LiveChartView.Axis {
    override fun format(value: Double): String = formatter(value)

    override fun scale(maxOfUpper: Double): LiveChartView.Scale {
        // floorValue sets the smallest peak the scale will use.
        var raw = max(maxOfUpper, floorValue)
        var factor = 1.0
        // With base 1024, a peak of 3000 becomes raw ≈2.93 and factor 1024. The factor never grows
        // past largest.
        while (raw >= base && factor < largest) {
            raw /= base
            factor *= base
        }
        var step: Double
        var max: Double
        while (true) {
            step = LiveChartView.niceStep(raw / 4)
            max = ceil(raw / step - 1e-9) * step
            // If the rounded max reaches 1000, the value moves up one more unit so labels stay
            // under four digits. It stops once the factor is at largest.
            if (max < 1000 || factor >= largest) break
            raw /= base
            factor *= base
        }
        // Max and step are returned in original units, and labeler turns them back into unit text.
        return LiveChartView.Scale(max = max * factor, step = step * factor, formatter = labeler)
    }

}
