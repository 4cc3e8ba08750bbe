/*
 * Helpers shared with the native core and the system: the text of a StringBox, URL-safe base64,
 * and collapsing the notification shade after an action from it.
 */
package moe.landaro.nb4a.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import libcore.StringBox

object Util {

    /** The boxed string, or "" for a missing box or value. */
    fun getStringBox(box: StringBox?): String = box?.value ?: ""

    fun b64EncodeUrlSafe(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    /** Best effort: the status bar service is not public API, and a refusal is ignored. */
    @SuppressLint("WrongConstant")
    fun collapseStatusBar(context: Context) {
        runCatching {
            val service = context.getSystemService("statusbar") ?: return
            service.javaClass.getMethod("collapsePanels").invoke(service)
        }
    }
}

/** The entries of a list written one a line or separated by commas, trimmed, blanks dropped. */
fun listByLineOrComma(text: String): List<String> =
    text.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
