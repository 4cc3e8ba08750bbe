/*
 * Serves as both a toolbox state callback and an activity-result callback, forwarding each event
 * to static IperfActivity handlers.
 */
package io.nekohasekai.sagernet.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import libcore.ToolboxCallback

class IperfActivityCallbacks(
    val activity: IperfActivity,
    val classId: Int,
) : ToolboxCallback, ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        // Results ignore classId and always go to the same handler.
        IperfActivity.handleActivityResult(activity, result)
    }

    override fun onUpdate(state: String?) {
        when (classId) {
            // classId 1 marks client updates; every other value is treated as server state, and a
            // null state string is passed on unchanged.
            1 -> IperfActivity.onClientStateUpdate(activity, state)
            else -> IperfActivity.onServerStateUpdate(activity, state)
        }
    }
}
