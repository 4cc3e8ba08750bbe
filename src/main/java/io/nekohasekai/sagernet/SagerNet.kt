/*
 * The Application. For now it only records itself as the process-wide context that the data layer
 * (Room databases, preference stores) is opened with; it is set before any onCreate runs. It also
 * puts text on the clipboard for the pages that copy.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.getSystemService
import io.nekohasekai.sagernet.ktx.Logs

class SagerNet : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        fun isInitialized() = ::application.isInitialized

        /** Copies [text] to the clipboard; false where the clipboard refused it. */
        fun trySetPrimaryClip(text: String): Boolean = try {
            application.getSystemService<ClipboardManager>()!!.setPrimaryClip(ClipData.newPlainText(null, text))
            true
        } catch (e: RuntimeException) {
            Logs.w(e)
            false
        }
    }
}
