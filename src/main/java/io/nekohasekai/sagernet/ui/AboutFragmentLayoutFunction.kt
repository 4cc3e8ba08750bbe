/*
 * Turns a view callback into a static AboutFragment call that gets the bound layout and the view,
 * and returns that handler's result.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.LinearLayout

// Shared view callback bound to a layout; classId selects the handler.
internal class AboutFragmentLayoutFunction(private val layout: LinearLayout, private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? {
        return when (classId) {
            // Any classId besides 0 means the long-tap handler, and an argument that is not a View
            // fails the cast.
            0 -> AboutFragment.onLayoutTapped(layout, p as View)
            else -> AboutFragment.onLayoutLongTapped(layout, p as View)
        }
    }
}
