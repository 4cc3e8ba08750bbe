/*
 * Input setups for EditTextPreference dialogs: Number limits the field to digits, Hosts gives a
 * multi-line field for one "domain address" mapping per line.
 */
package io.nekohasekai.sagernet.database.preference

import android.text.InputType
import androidx.preference.EditTextPreference

object EditTextPreferenceModifiers {

    object Number : EditTextPreference.OnBindEditTextListener {
        override fun onBindEditText(editText: android.widget.EditText) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    object Hosts : EditTextPreference.OnBindEditTextListener {
        override fun onBindEditText(editText: android.widget.EditText) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            editText.isSingleLine = false
        }
    }
}
