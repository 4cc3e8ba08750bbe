/*
 * Routes clicks from many unrelated views through one listener. The constructor fixes an integer
 * case and a target object, and onClick casts that target to the type the case expects before
 * acting on it. Cases 1 to 3 act directly on Material text field end-icon delegates: they clear
 * the text, toggle the dropdown, or toggle password masking. The remaining cases pass the clicked
 * view to static handlers on StatsBar, the about views, profile activities, ChainDetailBottomSheet
 * and UndoSnackbarManager. A classId must always be built with a target of the matching type,
 * since a wrong pairing fails at the cast.
 */
package io.nekohasekai.sagernet.widget

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.google.android.material.textfield.PasswordToggleEndIconDelegate
import io.nekohasekai.sagernet.ui.about.AboutViewsKt
import io.nekohasekai.sagernet.ui.profile.BalancerNodeOrderActivity
import io.nekohasekai.sagernet.ui.profile.BalancerSettingsActivity
import io.nekohasekai.sagernet.ui.profile.ChainSettingsActivity

// Shared click listener; classId selects which handler runs for the target.
class StatsBarExternalSyntheticLambda1 : View.OnClickListener {
    val classId: Int
    val target: Any?

    constructor(classId: Int, target: Any?) {
        this.classId = classId
        this.target = target
    }
    override fun onClick(view: View?) {
        when (classId) {
            0 -> StatsBar.onStatusClick(target as StatsBar, view)
            1 -> {
                val delegate = target as ClearTextEndIconDelegate
                val editText = delegate.editText
                if (editText != null) {
                    // The Editable is cleared in place, and a null text is skipped. The icon state
                    // is refreshed only when an EditText is attached.
                    editText.text?.clear()
                    delegate.refreshIconState()
                }
            }
            2 -> {
                val dropdownDelegate = target as DropdownMenuEndIconDelegate
                dropdownDelegate.showHideDropdown()
            }
            3 -> {
                val passwordDelegate = target as PasswordToggleEndIconDelegate
                val editText2 = passwordDelegate.editText
                if (editText2 != null) {
                    // The cursor position is read before the transformation method is swapped and
                    // is put back afterward. A negative value, meaning no selection, is not
                    // restored.
                    val selectionEnd = editText2.getSelectionEnd()
                    val hasPassword = editText2.getTransformationMethod() is PasswordTransformationMethod
                    if (hasPassword) {
                        // A null transformation shows the text in clear, while the shared
                        // PasswordTransformationMethod instance masks it again.
                        editText2.setTransformationMethod(null)
                    } else {
                        editText2.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }
                    if (selectionEnd >= 0) {
                        editText2.setSelection(selectionEnd)
                    }
                    passwordDelegate.refreshIconState()
                }
            }
            4 -> AboutViewsKt.dismissOnClick(target as AlertDialog, view)
            5 -> AboutViewsKt.invokeAction(target as Function1<*, *>, view)
            6 -> BalancerNodeOrderActivity.onOrderClick(target as BalancerNodeOrderActivity, view)
            7 -> BalancerSettingsActivity.onTypeClick(target as EditText, view)
            8 -> ChainSettingsActivity.AddHolder.onAddClick(target as ChainSettingsActivity, view)
            9 -> ChainDetailBottomSheet.onCloseClick(target as BottomSheetDialog, view)
            else -> UndoSnackbarManager.onUndoClick(target as UndoSnackbarManager, view)
        }
    }
}
