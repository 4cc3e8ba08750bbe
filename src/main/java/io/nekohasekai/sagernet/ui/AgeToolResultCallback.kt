/*
 * Routes an activity-result Uri to AgeToolActivity: classId 0 calls onFileResult0, any other value
 * onFileResult1, and a null result passes through unchanged.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

internal class AgeToolResultCallback(
    private val activity: AgeToolActivity,
    private val classId: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (classId) {
            0 -> activity.onFileResult0(result as Uri?)

            else -> activity.onFileResult1(result as Uri?)
        }
    }
}
