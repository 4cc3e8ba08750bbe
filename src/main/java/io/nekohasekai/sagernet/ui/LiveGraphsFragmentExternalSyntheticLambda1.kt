/*
 * Routes a long click to one of three screen handlers chosen by classId. It casts the two untyped
 * captures to the types that handler expects. Each classId must therefore be built with captures
 * of matching types, or the cast throws when the view is long-pressed.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.utils.RuleSetMatchModel
import io.nekohasekai.sagernet.widget.LiveChartView

// Shared long-click listener; classId selects which handler receives the click.
class LiveGraphsFragmentExternalSyntheticLambda1(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // classId 0 reads the fragment from first and the row from second. classId 1 reverses
        // this, reading the holder from second and the fragment from first. Any other value goes
        // to the rule-set handler. The handler's Boolean tells Android whether the long click was
        // consumed.
        return when (classId) {
            0 -> LiveGraphsFragment.rowLongClick(first as LiveGraphsFragment, second as LiveChartView.Row, view)
            1 -> ConfigurationFragment.GroupFragment.ConfigurationHolder.itemLongClick(
                second as ConfigurationFragment.GroupFragment.ConfigurationHolder,
                first as ConfigurationFragment.GroupFragment,
                view
            )
            else -> RuleSetLookupActivity.rowLongClick(first as RuleSetLookupActivity, second as RuleSetMatchModel, view)
        }
    }
}
