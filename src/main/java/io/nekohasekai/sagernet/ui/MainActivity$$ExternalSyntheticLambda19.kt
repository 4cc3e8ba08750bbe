/*
 * A click listener with no captured state. The ordinal alone picks one of five static handlers in
 * different screens, and each gets only the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class `MainActivity$$ExternalSyntheticLambda19`(
    private val ordinal: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Values outside 0 to 3 all reach the RouteFragment document-holder handler.
        when (ordinal) {
            0 -> MainActivity.`$r8$lambda$RrTizxWhFlBUhn7xTEl_8njTJBE`(view)
            1 -> `MainActivity$onPreferenceDataStoreChanged$1`.`$r8$lambda$aC_NTr0q3mrB0mIczSv2t9MXRLk`(view)
            2 -> GroupFragment.GroupHolder.`$r8$lambda$tqnetl0otGcurulpIJpNpJYAQxM`(view)
            3 -> NodeSelectDialogActivity.`$r8$lambda$BOySWQ7AxqLV0DAysJEA_9yE_xg`(view)
            else -> RouteFragment.RuleAdapter.DocumentHolder.`$r8$lambda$qpkfhCdl_0hLIDS1vsbV84Uy9KQ`(view)
        }
    }
}
