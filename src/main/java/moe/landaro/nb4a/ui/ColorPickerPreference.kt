/*
 * Picks the app palette (an index into Theme.PALETTES) from a list of named colours and stores it
 * as an Int. The change listener runs first, so a page can refuse the choice or act on it.
 */
package moe.landaro.nb4a.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ownbox.app.R

class ColorPickerPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {

    private val names: Array<String> = context.resources.getStringArray(R.array.theme_names)

    var value: Int = 0
        private set

    init {
        summaryProvider = SummaryProvider<ColorPickerPreference> { names.getOrElse(it.value) { names[0] } }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, 0)

    override fun onSetInitialValue(defaultValue: Any?) {
        value = getPersistedInt((defaultValue as? Int) ?: 0)
    }

    override fun onClick() {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setSingleChoiceItems(names, value) { dialog, which ->
                dialog.dismiss()
                if (which != value && callChangeListener(which)) {
                    value = which
                    persistInt(which)
                    notifyChanged()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
