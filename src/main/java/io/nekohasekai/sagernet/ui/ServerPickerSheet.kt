/*
 * The server picker the toolbox screens share: a bottom sheet of preset servers, each a row that
 * picks it, then a field for any other server and its OK button.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px

internal fun Activity.showServerPickerSheet(
    presets: List<String>,
    current: String,
    onPreset: (String, BottomSheetDialog, View) -> Unit,
    onCustom: (EditText, BottomSheetDialog, View) -> Unit,
) {
    val dialog = BottomSheetDialog(this)
    val pad = dp2px(16)
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
    }
    presets.forEach { server ->
        content.addView(TextView(this).apply {
            text = server
            setPadding(0, dp2px(12), 0, dp2px(12))
            setOnClickListener { onPreset(server, dialog, it) }
        })
    }
    val input = EditText(this).apply {
        setHint(R.string.toolbox_custom_server_hint)
        setSingleLine()
        setText(current)
    }
    content.addView(input)
    content.addView(MaterialButton(this).apply {
        setText(R.string.ok)
        setOnClickListener { onCustom(input, dialog, it) }
    })
    dialog.setContentView(content)
    dialog.show()
}
