/*
 * Runs after a file encrypt or decrypt finishes and either shows the error or passes the temp
 * output to the save picker. On error or a dead activity the temp file is deleted; on success it
 * becomes pendingOutputFile until it is saved.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.view.View
import io.nekohasekai.sagernet.R
import java.io.File

internal class AgeToolFileCryptFinish(
    private val activity: AgeToolActivity,
    private val outTmp: File,
    private val errMsg: String?,
) : Runnable {
    override fun run() {
        // A finishing or destroyed activity can no longer save, so the temp output is dropped
        // here.
        if (activity.isFinishing || activity.isDestroyed) {
            outTmp.delete()
            return
        }
        activity.binding.ageResultCard.visibility = View.VISIBLE

        if (errMsg != null) {
            // Failure: delete temp output
            outTmp.delete()
            activity.binding.ageExecuteBtn.isEnabled = true
            activity.showBadge(activity.getString(R.string.error_title), false)
            activity.binding.ageOutputText.setTextColor(Color.parseColor("#D93025"))
            activity.binding.ageOutputText.text = errMsg
            return
        }

        // Success: let the user choose where to save the file
        activity.pendingOutputFile?.delete()
        activity.pendingOutputFile = outTmp
        val suggestedName = if (activity.encryptMode) {
            "${activity.selectedInputName}.age"
        } else {
            // Decrypt strips the .age suffix, so "notes.txt.age" becomes "notes.txt"; a bare
            // ".age" of length 4 becomes "decrypted_.age".
            if (activity.selectedInputName.endsWith(".age", ignoreCase = true) &&
                activity.selectedInputName.length > 4
            ) {
                activity.selectedInputName.dropLast(4)
            } else {
                "decrypted_${activity.selectedInputName}"
            }
        }
        activity.saveFileLauncher.launch(suggestedName)
    }
}
