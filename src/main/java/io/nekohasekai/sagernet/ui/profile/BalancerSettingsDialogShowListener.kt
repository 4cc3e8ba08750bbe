/*
 * Defers work until an AlertDialog is actually shown. When the dialog calls onShow, everything
 * captured at construction is handed to handleDialogShow: the dialog, its spinner, the text input
 * and its layout, the target preference and fragment, the optional index, the item list, the
 * shared Ref and the flag. The DialogInterface that fired is passed along with them.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

    private class BalancerSettingsDialogShowListener(
        private val dialog: AlertDialog,
        private val spinner: AppCompatSpinner,
        private val preference: Preference,
        private val compat: PreferenceFragmentCompat,
        private val input: TextInputEditText,
        private val inputLayout: TextInputLayout,
        private val activity: BalancerSettingsActivity,
        private val index: Int?,
        private val items: ArrayList<*>,
        private val ref: Ref.ObjectRef<*>,
        private val flag: Boolean,
    ) : DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface?) {
            // The DialogInterface from the callback is passed last, alongside the dialog captured
            // earlier, so the handler receives both.
            handleDialogShow(
                dialog,
                index,
                activity,
                input,
                compat,
                inputLayout,
                flag,
                items,
                spinner,
                preference,
                ref,
                dialogInterface,
            )
        }

    }
