/*
 * Forwards a click to one of eight LiveGraphsFragment actions indexed by classId, always passing
 * the stored fragment and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// Shared click listener; classId selects which handler receives the click.
class LiveGraphsFragmentExternalSyntheticLambda2(
    private val fragment: LiveGraphsFragment,
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Values 0 to 6 each select their own action. Every other value, including negative ones,
        // falls through to action 7, so an out-of-range id runs that action instead of failing.
        when (classId) {
            0 -> LiveGraphsFragment.clickAction0(fragment, view)
            1 -> LiveGraphsFragment.clickAction1(fragment, view)
            2 -> LiveGraphsFragment.clickAction2(fragment, view)
            3 -> LiveGraphsFragment.clickAction3(fragment, view)
            4 -> LiveGraphsFragment.clickAction4(fragment, view)
            5 -> LiveGraphsFragment.clickAction5(fragment, view)
            6 -> LiveGraphsFragment.clickAction6(fragment, view)
            else -> LiveGraphsFragment.clickAction7(fragment, view)
        }
    }
}
