/*
 * The progress notification of a test the user sent to the background (URL test, TCP ping or
 * speed test): "done / total", the current line, and a finished state once the test ends.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.nekohasekai.sagernet.R

/**
 * Updates that reuse the same id replace one notification, while ID_CONNECTION_TEST and
 * ID_SPEED_TEST let both kinds of test show at once.
 */
class TestNotification(private val context: Context, private val title: String, private val id: Int) {

    private val manager = NotificationManagerCompat.from(context)

    init {
        // Every instance creates the channel again; doing so with the same CHANNEL id does not add
        // a second channel.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.connection_test_channel))
                .build()
        )
    }

    @SuppressLint("MissingPermission")
    fun updateNotification(done: Int, total: Int, finished: Boolean, line: String? = null) {
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setOngoing(!finished)
            .setAutoCancel(finished)
            .setContentIntent(io.nekohasekai.sagernet.SagerNet.configureIntent(context))
        if (finished) {
            builder.setContentText(context.getString(R.string.connection_test_finished, done, total))
        } else {
            // The bar's maximum is clamped to 1, so a test with total 0 shows an empty bar rather
            // than having a zero maximum; line, when given, replaces the "done / total" text.
            builder.setContentText(line ?: "$done / $total").setProgress(total.coerceAtLeast(1), done, false)
        }
        // A failing notify, for example without the notification permission, is dropped so the
        // test itself keeps going.
        runCatching { manager.notify(id, builder.build()) }
    }

    fun cancel() {
        manager.cancel(id)
    }

    companion object {
        const val CHANNEL = "connection-test"
        const val ID_CONNECTION_TEST = 30
        const val ID_SPEED_TEST = 31
    }
}
