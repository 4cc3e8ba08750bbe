/*
 * Click listener for a speed-test dialog. It keeps the AlertDialog, the SpeedTestQueueRunner and
 * the fragment, and passes them with the clicked view to one of two ConfigurationFragment handlers
 * chosen by classId.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.bg.proto.SpeedTestQueueRunner

class ConfigurationFragmentLambda21(val dialog: AlertDialog, val queue: SpeedTestQueueRunner<*>, val fragment: ConfigurationFragment, val classId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> ConfigurationFragment.cancelSpeedTest(dialog, queue, fragment, view)
            else -> ConfigurationFragment.hideSpeedTest(dialog, queue, fragment, view)
        }
    }
}
