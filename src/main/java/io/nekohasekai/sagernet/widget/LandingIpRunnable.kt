/*
 * Runnable that passes the given InputMethodManager and text field to
 * LandingIpBottomSheet.showKeyboard when it runs.
 */
package io.nekohasekai.sagernet.widget

import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class LandingIpRunnable(
    private val imm: InputMethodManager,
    private val text: EditText,
) : Runnable {
    override fun run() {
        LandingIpBottomSheet.showKeyboard(imm, text)
    }
}
