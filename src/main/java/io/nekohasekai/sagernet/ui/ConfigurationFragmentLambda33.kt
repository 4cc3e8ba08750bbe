/*
 * No-argument function holding a TestDialog, the coroutine Job and an AlertDialog. Invoking it
 * passes all three to one of two ConfigurationFragment handlers, chosen by classId, and returns
 * that handler's result.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.ui.ConfigurationFragment.TestDialog
import kotlinx.coroutines.Job

class ConfigurationFragmentLambda33(val testDialog: TestDialog, val job: Job, val testingDialog: AlertDialog, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ConfigurationFragment.cancelTest(testDialog, job, testingDialog)
            else -> ConfigurationFragment.hideTest(testDialog, job, testingDialog)
        }
    }
}
