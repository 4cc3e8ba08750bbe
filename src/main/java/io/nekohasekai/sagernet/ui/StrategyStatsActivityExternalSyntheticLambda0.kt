/*
 * Routes a button click to one of four activity actions chosen by classId. The clicked view is
 * passed along but never read by any handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

public class StrategyStatsActivityExternalSyntheticLambda0(val activity: StrategyStatsActivity, val classId: Int) : View.OnClickListener {

    public override fun onClick(view: View?) {
        when(this.classId) {
            0 -> this.activity.handleClick0(view)
            1 -> this.activity.handleClick1(view)
            2 -> this.activity.handleClick2(view)
            else -> this.activity.handleClick3(view)
        }
    }

}

private fun StrategyStatsActivity.handleClick0(view: View?) {
    triggerCheckAll()
}

private fun StrategyStatsActivity.handleClick1(view: View?) {
    triggerRestoreAuto()
}

private fun StrategyStatsActivity.handleClick2(view: View?) {
    triggerClearLearned()
}

private fun StrategyStatsActivity.handleClick3(view: View?) {
    startService()
}
