/*
 * Routes a dialog's dismissal to one of three static handlers, casting the stored owner and dialog
 * to the concrete types each handler expects.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.bottomsheet.BottomSheetDialog

class ConnectionsFragmentDismissListener(
    private val owner: Any,
    private val appDialog: AppCompatDialog,
    private val kind: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // The casts tie kind to the argument types: kind 0 needs a ConnectionsFragment with a
        // BottomSheetDialog, and other kinds need a ToolboxSpeedTestActivity with an AlertDialog.
        // A mismatch throws ClassCastException only when the dialog is dismissed.
        when (kind) {
            0 -> ConnectionsFragment.handleDismiss0(
                owner as ConnectionsFragment,
                appDialog as BottomSheetDialog,
                dialog
            )
            1 -> ToolboxSpeedTestActivity.handleDismiss1(
                owner as ToolboxSpeedTestActivity,
                appDialog as AlertDialog,
                dialog
            )
            else -> ToolboxSpeedTestActivity.handleDismiss2(
                owner as ToolboxSpeedTestActivity,
                appDialog as AlertDialog,
                dialog
            )
        }
    }
}
