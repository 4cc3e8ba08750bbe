/*
 * Caps a nested scroll view's height at a value kept in a shared Ref.IntRef that another layout
 * writes while measuring.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.core.widget.NestedScrollView
import kotlin.jvm.internal.Ref
import kotlin.math.min

class LimitedScrollView(activity: MainActivity, private val scrollHeightLimit: Ref.IntRef) : NestedScrollView(activity, null) {

    // Caps the scroll area at the height left over by the sheet's header and footer.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The mode is always AT_MOST, so short content keeps its own height; a limit of 500 with
        // 800 offered gives at most 500.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) scrollHeightLimit.element else min(scrollHeightLimit.element, View.MeasureSpec.getSize(heightMeasureSpec)), View.MeasureSpec.AT_MOST))
    }
}
