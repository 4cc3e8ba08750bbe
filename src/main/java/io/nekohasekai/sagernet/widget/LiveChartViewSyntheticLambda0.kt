/*
 * Binds a context to one of LiveChartView's four context labelers, so the pair can be passed where
 * a (Double) -> String labeler is expected.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context

// Picks one of the context-dependent axis labelers of LiveChartView by its kind.
class LiveChartContextLabeler(
    val context: Context,
    val kind: Int
) : (Double) -> String {
    /**
     * Any kind other than 0, 1 or 2, negatives included, uses contextLabel3.
     */
    override fun invoke(value: Double): String {
        return when (kind) {
            0 -> LiveChartView.contextLabel0(context, value)
            1 -> LiveChartView.contextLabel1(context, value)
            2 -> LiveChartView.contextLabel2(context, value)
            else -> LiveChartView.contextLabel3(context, value)
        }
    }
}
