/*
 * Reports a user-initiated device disconnect back into the activity's aggregator, toast and poll
 * cycle.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.widget.Toast
import io.nekohasekai.sagernet.R
import kotlin.jvm.internal.Ref

/**
 * 用户从 UI 断开设备后：标记该设备离线，Toast 提示关闭的连接数，并立即强制刷新设备列表。
 */
internal fun disconnectClientDeviceNotice(
    activity: LanSharingActivity,
    dev: LanClientSnapshot,
    closedCount: Ref.IntRef,
) {
    // Nothing runs once the activity is finishing or destroyed, since the aggregator, string
    // lookup and toast all go through it.
    if (activity.isFinishing || activity.isDestroyed) return
    activity.clientAggregator.markDeviceDisconnected(dev.ip, System.currentTimeMillis())
    val context: Context = activity
    // The count is read from a shared IntRef, so it is whatever the caller accumulated before this
    // runs; zero or a negative value picks the message without a count.
    val toastMsg = if (closedCount.element > 0) {
        context.getString(
            R.string.lan_sharing_device_disconnected_toast,
            dev.ip,
            closedCount.element,
        )
    } else {
        context.getString(
            R.string.lan_sharing_device_disconnected_empty_toast,
            dev.ip,
        )
    }
    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
    // The periodic loop calls pollClientDevices with no argument, whereas this call passes true.
    activity.pollClientDevices(true)
}
