/*
 * The Application. For now it only records itself as the process-wide context that the data layer
 * (Room databases, preference stores) is opened with; it is set before any onCreate runs.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import io.nekohasekai.sagernet.bg.SagerConnection

class SagerNet : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        fun isInitialized() = ::application.isInitialized

        // The service: start, stop and the broadcasts the running service acts on.

        val power by lazy { application.getSystemService<PowerManager>()!! }
        val connectivity by lazy { application.getSystemService<ConnectivityManager>()!! }
        val notification by lazy { NotificationManagerCompat.from(application) }

        /** The physical network the service runs over, kept by the network monitor. */
        @Volatile
        var underlyingNetwork: Network? = null

        /** The notification's content intent: opens the app's launcher activity. */
        val configureIntent: (Context) -> PendingIntent = { context ->
            PendingIntent.getActivity(
                context, 0,
                (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE,
            )
        }

        fun startService() = ContextCompat.startForegroundService(
            application, Intent().setClassName(application, SagerConnection.serviceClassName())
        )

        private fun broadcast(action: String, extras: Intent.() -> Unit = {}) =
            application.sendBroadcast(Intent(action).setPackage(application.packageName).apply(extras))

        fun stopService() = broadcast(Action.CLOSE)
        fun reloadService() = broadcast(Action.RELOAD)
        fun restartService() = broadcast(Action.RESTART)
        fun switchProfileService(profileId: Long) = broadcast(Action.SWITCH_PROFILE) {
            putExtra(Action.EXTRA_PROFILE_ID, profileId)
        }
        fun smartResume() = broadcast(Action.SMART_RESUME)
        fun refreshSmartAutoStop() = broadcast(Action.REFRESH_SMART_AUTO_STOP)
    }
}
