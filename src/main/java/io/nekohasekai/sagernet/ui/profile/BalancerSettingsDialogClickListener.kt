/*
 * Serves as the View click listener for a dialog's buttons, with every listener sharing one set of
 * captured state. The integer id picks the target: 0 calls handleSaveClick, 1 calls
 * handleCancelClick and any other value calls handleDeleteClick. Each handler gets the same twelve
 * arguments: activity, optional index, dialog, text input and its layout, fragment, flag, item
 * list, spinner, preference, shared Ref, and finally the clicked view.
 */
package io.nekohasekai.sagernet.ui.profile

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

    /**
     * The primary constructor takes the id last, so save and cancel listeners are built with 0 or
     * 1 directly. The secondary constructor fixes the id to 2 and takes its arguments in the same
     * order as BalancerSettingsDialogShowListener.
     */
    private class BalancerSettingsDialogClickListener(
        private val activity: BalancerSettingsActivity,
        private val index: Int?,
        private val dialog: AlertDialog,
        private val input: TextInputEditText,
        private val compat: PreferenceFragmentCompat,
        private val inputLayout: TextInputLayout,
        private val flag: Boolean,
        private val items: ArrayList<*>,
        private val spinner: AppCompatSpinner,
        private val preference: Preference,
        private val ref: Ref.ObjectRef<*>,
        private val classId: Int,
    ) : View.OnClickListener {
        // Always forwards to the delete handler
        constructor(
            dialog: AlertDialog,
            spinner: AppCompatSpinner,
            preference: Preference,
            compat: PreferenceFragmentCompat,
            input: TextInputEditText,
            inputLayout: TextInputLayout,
            activity: BalancerSettingsActivity,
            index: Int?,
            items: ArrayList<*>,
            ref: Ref.ObjectRef<*>,
            flag: Boolean,
        ) : this(activity, index, dialog, input, compat, inputLayout, flag, items, spinner, preference, ref, 2)

        /**
         * The view may be null; it is forwarded as is, and onClick itself reads none of its
         * properties.
         */
        override fun onClick(view: View?) {
            when (classId) {
                0 -> handleSaveClick(
                    activity,
                    index,
                    dialog,
                    input,
                    compat,
                    inputLayout,
                    flag,
                    items,
                    spinner,
                    preference,
                    ref,
                    view,
                )

                1 -> handleCancelClick(
                    activity,
                    index,
                    dialog,
                    input,
                    compat,
                    inputLayout,
                    flag,
                    items,
                    spinner,
                    preference,
                    ref,
                    view,
                )

                else -> handleDeleteClick(
                    activity,
                    index,
                    dialog,
                    input,
                    compat,
                    inputLayout,
                    flag,
                    items,
                    spinner,
                    preference,
                    ref,
                    view,
                )
            }
        }

    }
