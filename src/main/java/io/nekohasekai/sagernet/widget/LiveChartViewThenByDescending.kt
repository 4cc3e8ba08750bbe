/*
 * Orders series by a first comparator, then breaks ties so series whose column is dashed come
 * before solid ones.
 */
package io.nekohasekai.sagernet.widget

import kotlin.comparisons.compareValues

class ThenByDescending<T>(
    private val first: Comparator<T>,
    private val columns: List<LiveChartView.Column>,
    private val chart: LiveChartView
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = first.compare(a, b)
        // a and b are swapped, so true sorts first. Elements must be Int series indices into
        // chart.seriesColumn.
        return if (primary != 0) primary else compareValues(
            columns[chart.seriesColumn[b as Int]].dashed,
            columns[chart.seriesColumn[a as Int]].dashed
        )
    }
}
