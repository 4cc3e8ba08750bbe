/*
 * Copies a finished temp file to the Uri the user picked, then reports the result in the activity.
 * The copy runs in the suspend function itself, and only the view updates are wrapped in
 * onMainDispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.net.Uri
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import java.io.File
import java.io.FileInputStream

internal class AgeToolSaveFileTask(
    private val src: File,
    private val activity: AgeToolActivity,
    private val outUri: Uri,
) {
    suspend fun run() {
        // Any exception, including a null output stream from the content resolver, becomes ok =
        // false instead of propagating.
        val ok = runCatching {
            val output = activity.contentResolver.openOutputStream(outUri)
                ?: error("Cannot open output stream")
            output.use { out ->
                FileInputStream(src).use { it.copyTo(out) }
            }
            true
        }.getOrElse { false }
        // The temp file and pendingOutputFile are cleared only after a full copy; on failure both
        // are kept.
        if (ok) {
            src.delete()
            activity.pendingOutputFile = null
        }
        onMainDispatcher {
            if (activity.isFinishing || activity.isDestroyed) return@onMainDispatcher
            activity.binding.ageResultCard.visibility = View.VISIBLE
            if (ok) {
                activity.showBadge(activity.getString(R.string.toolbox_completed), true)
                activity.binding.ageOutputText.setTextColor(getColorAttr(activity, android.R.attr.textColorPrimary))
                activity.binding.ageOutputText.text = activity.getString(
                    R.string.toolbox_age_file_saved,
                    activity.selectedInputName,
                )
            } else {
                activity.showBadge(activity.getString(R.string.error_title), false)
                activity.binding.ageOutputText.setTextColor(Color.parseColor("#D32F2F"))
                activity.binding.ageOutputText.text = activity.getString(R.string.toolbox_age_save_failed)
            }
            // Re-enabled in both outcomes, but not when the activity is gone, because the early
            // return skips it.
            activity.binding.ageExecuteBtn.isEnabled = true
        }
    }
}
