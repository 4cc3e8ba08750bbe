/*
 * Sizes a sheet, measures its header and footer, and writes the leftover height into a shared
 * Ref.IntRef before super.onMeasure, so a scroll view measured afterwards reads the new limit.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlin.math.min

class SheetLayout(
    private val activity: MainActivity,
    private val header: LinearLayout,
    private val footer: LinearLayout,
    private val scrollHeightLimit: Ref.IntRef,
) : LinearLayout(activity) {

    // Measures header and footer first so the scroll area gets the remaining height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = min(NodeTopologyPopup.dp(activity, 332), View.MeasureSpec.getSize(widthMeasureSpec))
        // The height is the smaller of dp(activity, 680) and 90% of the offered height, so 1000
        // offered gives 900 when that is below the cap.
        val height = min(NodeTopologyPopup.dp(activity, 680), (View.MeasureSpec.getSize(heightMeasureSpec) * 0.9f).toInt())
        val fixedWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        // An UNSPECIFIED height lets the header and footer report their natural heights.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        header.measure(fixedWidth, unspecified)
        footer.measure(fixedWidth, unspecified)
        // Subtracts the header, the footer and dp(activity, 1), never going below zero: 900 − 120
        // − 80 − 3 gives 697.
        scrollHeightLimit.element = (height - header.measuredHeight - footer.measuredHeight - NodeTopologyPopup.dp(activity, 1)).coerceAtLeast(0)
        super.onMeasure(fixedWidth, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
    }
}
