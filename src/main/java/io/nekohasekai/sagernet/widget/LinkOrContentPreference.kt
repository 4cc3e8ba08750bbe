/*
 * Provides an EditTextPreference whose dialog checks its text on bind and on every keystroke.
 * Blank input and content: URIs pass. Other input must parse as an HTTP(S) URL, and plain http
 * gets a cleartext warning. validate only changes the error state of the dialog's TextInputLayout.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.EditText
import androidx.core.content.res.TypedArrayUtils
import androidx.core.widget.addTextChangedListener
import androidx.preference.EditTextPreference
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import okhttp3.HttpUrl.Companion.toHttpUrl

class LinkOrContentPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = TypedArrayUtils.getAttr(
        context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle
    ),
    defStyleRes: Int = 0,
) : EditTextPreference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        // This layout must hold a TextInputLayout with id input_layout, which the bind listener
        // finds through the edit text's root view.
        dialogLayoutResource = R.layout.layout_urltest_preference_dialog

        setOnBindEditTextListener { editText ->
            val layout = editText.rootView.findViewById<TextInputLayout>(R.id.input_layout)!!
            // Checking once on bind shows the state of the stored value before any typing.
            validate(editText, layout)
            editText.addTextChangedListener { validate(editText, layout) }
        }
    }

    companion object {
        internal fun validate(editText: EditText, layout: TextInputLayout) {
            val input = editText.text
            // Blank input means no value, so any earlier error is cleared.
            if (input.isBlank()) {
                layout.isErrorEnabled = false
                return
            }

            try {
                val url = Uri.parse(input.toString())
                // A content URI is accepted here because OkHttp's toHttpUrl takes only http and
                // https and would throw on it.
                if (url.scheme == "content") {
                    layout.isErrorEnabled = false
                    return
                }

                val httpUrl = input.toString().toHttpUrl()
                if ("http".equals(httpUrl.scheme, true)) {
                    layout.error = app.getString(R.string.cleartext_http_warning)
                    layout.isErrorEnabled = true
                } else {
                    layout.isErrorEnabled = false
                }

                // This replaces the cleartext message when the input also holds a line break.
                if (input.contains("\n")) {
                    layout.error = "Unexpected new line"
                }
            } catch (e: Exception) {
                // Any parse failure, such as toHttpUrl rejecting a non-URL, is shown as the error
                // text.
                layout.error = e.readableMessage
                layout.isErrorEnabled = true
            }
        }
    }
}
