/*
 * Runs setup when a bottom sheet is shown, choosing by kind between the connections fragment's
 * static handler and the speed test activity's.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialog

class ConnectionsFragmentShowListener(
    private val sheet: BottomSheetDialog,
    private val context: Context,
    private val kind: Int
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // For any kind other than 0, context must be a ToolboxSpeedTestActivity, or the cast
        // throws ClassCastException.
        when (kind) {
            0 -> ConnectionsFragment.handleShow(sheet, context, dialog)
            else -> ToolboxSpeedTestActivity.handleShow(sheet, context as ToolboxSpeedTestActivity, dialog)
        }
    }
}
