/*
 * Handles one finished profile in the connection-test dialog. It records the profile's status and
 * ping in the dialog's order, schedules a re-sort and bumps the finished count. It then refreshes
 * the notification and, while the dialog status is 0, the now-testing line and the progress text.
 */
package io.nekohasekai.sagernet.ui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.getColour
import moe.landaro.nb4a.Protocols

fun updateTestDialog(
    dialog: ConfigurationFragment.TestDialog, profile: ProxyEntity, fragment: ConfigurationFragment
) {
    // Status 2 drops the result entirely; status 1 still counts it and updates the notification
    // but skips the dialog UI below.
    if (dialog.dialogStatus.get() == 2) return
    dialog.order.record(profile.id, profile.status, profile.ping)
    dialog.scheduleSort()

    val context = fragment.context ?: return
    val finishedN = dialog.finishedN.addAndGet(1)
    val status = dialog.dialogStatus.get()

    // notification
    dialog.notification?.run {
        // The last flag turns true once every profile has finished, e.g. 5 of 5, or when the
        // dialog status is 2.
        updateNotification(finishedN, dialog.proxyN, finishedN >= dialog.proxyN || status == 2)
    }

    if (status >= 1) return
    if (!fragment.isAdded) return

    val (testStatusText, colorText) = when (profile.status) {
        -1 -> {
            profile.error to context.getColorAttr(android.R.attr.textColorSecondary)
        }

        0 -> {
            fragment.getString(R.string.connection_test_testing) to context.getColorAttr(android.R.attr.textColorSecondary)
        }

        1 -> {
            fragment.getString(
                R.string.available, profile.ping
            ) to context.getColour(R.color.material_green_500)
        }

        2 -> {
            profile.error to context.getColour(R.color.material_red_500)
        }

        // The friendly message is shown only when genFriendlyMsg changed the error text; otherwise
        // the generic unavailable string is used.
        3 -> {
            val msg = Protocols.genFriendlyMsg(profile.error ?: "")
            (if (msg != (profile.error ?: "")) msg else fragment.getString(R.string.unavailable)) to context.getColour(
                R.color.material_red_500
            )
        }

        else -> {
            // Unknown statuses append no status text and use color 0.
            null to 0
        }
    }
    val text = SpannableStringBuilder().apply {
        append(profile.displayName())
        append("\n")
        append(
            profile.displayType(), ForegroundColorSpan(
                Protocols.getProtocolColor(
                    context, profile.type
                )
            ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        append(" ")
        append(testStatusText, ForegroundColorSpan(colorText), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    dialog.binding.nowTesting.text = text

    dialog.binding.progress.text = "$finishedN / ${dialog.proxyN}"
}
