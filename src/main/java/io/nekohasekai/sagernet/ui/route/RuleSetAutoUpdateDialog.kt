/*
 * Presents a single-choice dialog for how often rule sets auto-update, with fixed presets plus a
 * custom entry that opens a second dialog for a number and a minutes-or-hours unit. Both paths end
 * in applyInterval, which stores the string in DataStore.rulesUpdateInterval, calls the optional
 * onChanged callback, and reloads the service when it is running. The interval is kept as a number
 * followed by "m" or "h", with "0" as the off value. show() is the only entry point, and the
 * custom dialog is always reached through it.
 */
package io.nekohasekai.sagernet.ui.route

import android.content.Context
import android.text.InputType
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.route.RuleSets

object RuleSetAutoUpdateDialog {

    /**
     * Index-aligned with the first eight entries of the items array in show(); the extra ninth
     * item is the custom entry, so nothing here may be added or reordered without changing items
     * the same way.
     */
    private val PRESET_VALUES = listOf("0", "15m", "30m", "1h", "3h", "6h", "12h", "24h")

    /**
     * The new value is stored before the callback and the reload, so both see it; the reload runs
     * off the main thread, and any exception it throws is swallowed by runCatching.
     */
    private fun applyInterval(value: String, onChanged: ((String) -> Unit)?) {
        DataStore.rulesUpdateInterval = value
        onChanged?.invoke(value)
        if (DataStore.serviceState.started) {
            runOnDefaultDispatcher {
                runCatching { SagerNet.reloadService() }
            }
        }
    }

    private fun showCustomDialog(
        context: Context,
        current: String,
        onChanged: ((String) -> Unit)?,
    ) {
        val isHour = current.endsWith("h", ignoreCase = true)
        // Seeds the text field from the current value, e.g. "90m" gives "90" in minutes and "3h"
        // gives "3" in hours; "0" or anything unparsable falls back to "60".
        val curNum = current.dropLast(1).toLongOrNull()?.takeIf { it > 0 }?.toString() ?: "60"

        // Build a simple inline view: text field + minutes/hours toggle
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp2px(20), dp2px(12), dp2px(20), 0)
        }
        val inputLayout = com.google.android.material.textfield.TextInputLayout(context).apply {
            hint = context.getString(R.string.rule_set_auto_update_custom_hint)
        }
        val editText = com.google.android.material.textfield.TextInputEditText(inputLayout.context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(curNum)
            setSelection(text?.length ?: 0)
            isSingleLine = true
        }
        inputLayout.addView(editText)
        layout.addView(inputLayout)

        val unitGroup = android.widget.RadioGroup(context).apply {
            orientation = android.widget.RadioGroup.HORIZONTAL
            setPadding(0, dp2px(12), 0, 0)
        }
        val rbMinutes = android.widget.RadioButton(context).apply {
            // Generated ids let the RadioGroup track the checked button and let the OK handler
            // compare against rbHours.id.
            id = android.view.View.generateViewId()
            text = context.getString(R.string.rule_set_unit_minutes)
            setPadding(0, 0, dp2px(16), 0)
        }
        val rbHours = android.widget.RadioButton(context).apply {
            id = android.view.View.generateViewId()
            text = context.getString(R.string.rule_set_unit_hours)
        }
        unitGroup.addView(rbMinutes)
        unitGroup.addView(rbHours)
        unitGroup.check(if (isHour) rbHours.id else rbMinutes.id)
        layout.addView(unitGroup)

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.rule_set_auto_update_custom)
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
            .also { dialog ->
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener {
                        val num = editText.text?.toString()?.trim()?.toLongOrNull()
                        // Empty, non-numeric, zero or negative input shows the error on the field
                        // and keeps the dialog open.
                        if (num == null || num <= 0) {
                            inputLayout.error = context.getString(R.string.rule_set_auto_update_invalid)
                            return@setOnClickListener
                        }
                        val unit = if (unitGroup.checkedRadioButtonId == rbHours.id) "h" else "m"
                        // For example, 45 with Minutes checked gives "45m", and 2 with Hours
                        // checked gives "2h".
                        val result = "$num$unit"
                        dialog.dismiss()
                        applyInterval(result, onChanged)
                    }
            }
    }

    fun show(context: Context, onChanged: ((String) -> Unit)? = null) {
        // A null result from normalisation is treated as off.
        val current = RuleSets.normalizeUpdateInterval(DataStore.rulesUpdateInterval) ?: "0"
        val items = arrayOf(
            context.getString(R.string.rule_set_auto_update_off),
            context.getString(R.string.rule_set_auto_update_every_minutes, 15L),
            context.getString(R.string.rule_set_auto_update_every_minutes, 30L),
            context.getString(R.string.rule_set_auto_update_every_hours, 1L),
            context.getString(R.string.rule_set_auto_update_every_hours, 3L),
            context.getString(R.string.rule_set_auto_update_every_hours, 6L),
            context.getString(R.string.rule_set_auto_update_every_hours, 12L),
            context.getString(R.string.rule_set_auto_update_every_hours, 24L),
            context.getString(R.string.rule_set_auto_update_custom),
        )
        // A stored value that is not a preset, such as "45m", pre-checks the last (custom) row.
        val checkedIndex = PRESET_VALUES.indexOf(current).takeIf { it >= 0 } ?: items.size - 1

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.rule_set_auto_update_title)
            .setSingleChoiceItems(items, checkedIndex) { dialog, selectedIndex ->
                dialog.dismiss()
                if (selectedIndex == items.size - 1) {
                    // The custom dialog is seeded with the current value, not a preset, so editing
                    // keeps the existing number and unit.
                    showCustomDialog(context, current, onChanged)
                } else {
                    applyInterval(PRESET_VALUES[selectedIndex], onChanged)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
