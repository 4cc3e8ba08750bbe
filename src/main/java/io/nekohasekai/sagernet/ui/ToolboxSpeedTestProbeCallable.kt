/*
 * Wraps one of two activity calls as a no-argument function so it can run later: classId 0 fetches
 * the server list, and any other value handles a chosen server.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.nekohasekai.sagernet.utils.SpeedTestServerModel

internal class ToolboxSpeedTestProbeCallable(
    private val useProxy: Boolean,
    private val activity: ToolboxSpeedTestActivity,
    private val first: Any?,
    private val second: Any?,
    private val classId: Int,
) : () -> Any? {
    /**
     * first and second are untyped and cast in each branch, so a pair that doesn't match classId
     * fails with ClassCastException on invoke, not when the object is built.
     */
    override fun invoke(): Any? =
        when (classId) {
            0 -> ToolboxSpeedTestActivity.fetchServerList(
                useProxy,
                activity,
                first as String,
                second as ToolboxSpeedTestActivity.SpeedSheet
            )
            else -> ToolboxSpeedTestActivity.onServerChosen(
                useProxy,
                activity,
                first as SpeedTestServerModel,
                second as BottomSheetDialog
            )
        }
}
