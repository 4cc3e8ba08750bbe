/*
 * Edit-text preference whose dialog also edits the connection test's concurrency and timeout
 * stored in DataStore. On bind it fills the two extra fields from DataStore and shows their
 * layouts; on change it parses them back, holding the views in fields between the two listeners.
 */
package moe.landaro.nb4a.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.content.res.TypedArrayUtils
import androidx.preference.EditTextPreference

import com.ownbox.app.R

import io.nekohasekai.sagernet.database.DataStore

class UrlTestPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle),
    defStyleRes: Int = 0
) : EditTextPreference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        dialogLayoutResource = R.layout.layout_urltest_preference_dialog

        setOnBindEditTextListener {
            concurrent = it.rootView.findViewById(R.id.edit_concurrent)
            concurrent?.setText(DataStore.connectionTestConcurrent.toString())
            timeout = it.rootView.findViewById(R.id.edit_timeout)
            timeout?.setText(DataStore.connectionTestTimeout.toString())
            it.rootView.findViewById<LinearLayout>(R.id.concurrent_layout)?.visibility = android.view.View.VISIBLE
            it.rootView.findViewById<LinearLayout>(R.id.timeout_layout)?.visibility = android.view.View.VISIBLE
        }
        // Invalid input, such as "0" or "abc", stores 5 for concurrency and 3000 for timeout; if
        // no dialog was bound, both fields are null and nothing is written, and returning true
        // accepts the main value.
        setOnPreferenceChangeListener { _, _ ->
            concurrent?.apply {
                val con = text.toString().toIntOrNull()
                DataStore.connectionTestConcurrent = if (con === null || con <= 0) 5 else con
            }
            timeout?.apply {
                val to = text.toString().toIntOrNull()
                DataStore.connectionTestTimeout = if (to === null || to <= 0) 3000 else to
            }

            true
        }
    }

    var concurrent: EditText? = null
    var timeout: EditText? = null

}
