/*
 * Forwards a click inside a bottom sheet, along with that sheet, to the fragment's handler for
 * kind 0 and to the speed test activity's handler otherwise.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class ConnectionsFragmentSheetClickListener(
    private val sheet: BottomSheetDialog,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> ConnectionsFragment.handleDialogClick(sheet, view)
            else -> ToolboxSpeedTestActivity.handleDialogClick(sheet, view)
        }
    }
}
