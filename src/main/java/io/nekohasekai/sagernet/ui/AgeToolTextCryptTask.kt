/*
 * Runs a text age encrypt or decrypt and then shows the outcome in the activity. The JSON
 * parameters go to Libcore.ageCrypt, ToolboxModels parses the raw reply, and all view updates
 * happen inside onMainDispatcher. The execute button is re-enabled whether the call succeeds or
 * fails.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import libcore.Libcore

internal class AgeToolTextCryptTask(
    private val paramsJson: String,
    private val activity: AgeToolActivity,
) {
    suspend fun run() {
        val resultRaw = Libcore.ageCrypt(paramsJson)
        val resp = ToolboxModels.parseAgeCryptResult(resultRaw)

        onMainDispatcher {
            // When the activity is finishing or destroyed, all UI work is skipped, including
            // re-enabling the button.
            if (activity.isFinishing || activity.isDestroyed) return@onMainDispatcher
            activity.binding.ageExecuteBtn.isEnabled = true
            activity.binding.ageResultCard.visibility = View.VISIBLE

            // Success needs a parsed response with a blank error; an empty data string still
            // counts as success but hides both copy controls.
            if (resp != null && resp.error.isBlank()) {
                activity.outputText = resp.data
                activity.copyMenuItem?.isVisible = activity.outputText.isNotEmpty()
                activity.binding.ageResultCopyBtn.visibility = if (activity.outputText.isNotEmpty()) View.VISIBLE else View.GONE
                activity.showBadge(activity.getString(R.string.toolbox_completed), true)
                activity.binding.ageOutputText.setTextColor(getColorAttr(activity, android.R.attr.textColorPrimary))
                activity.binding.ageOutputText.text = activity.outputText
            } else {
                activity.outputText = ""
                activity.copyMenuItem?.isVisible = false
                activity.binding.ageResultCopyBtn.visibility = View.GONE
                activity.showBadge(activity.getString(R.string.error_title), false)
                activity.binding.ageOutputText.setTextColor(Color.parseColor("#D93025"))
                // A reply that could not be parsed, so resp is null, falls back to the network
                // error message.
                activity.binding.ageOutputText.text = resp?.error
                    ?: activity.getString(R.string.toolbox_error_network)
            }
        }
    }
}
