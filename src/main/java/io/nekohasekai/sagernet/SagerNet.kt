/*
 * The Application. It records itself as the process-wide context that the data layer (Room
 * databases, preference stores) is opened with, before any onCreate runs. onCreate applies the
 * night mode, starts the native core, migrates the stored profiles when the app's version code
 * changed since the last start, and creates the notification channels the services post to.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.PowerManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.migrateProfilesOnAppUpdate
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.Theme
import libcore.Libcore

class SagerNet : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        Theme.applyNightTheme()

        // The core works in the external files directory when there is one, as the rule-set and
        // asset code expects. The platform callbacks (TUN, interface monitor, local DNS, selector
        // events) belong to the service and are not passed yet.
        val workingDir = getExternalFilesDir(null) ?: filesDir
        Libcore.initCore(
            getProcessName(),
            cacheDir.absolutePath + "/",
            workingDir.absolutePath + "/",
            cacheDir.absolutePath + "/",
            DataStore.mtu,
            BuildConfig.DEBUG,
            null,
            null,
            null,
        )

        val lastCode = DataStore.configurationStore.getInt("last_app_version_code", 0)
        if (lastCode != BuildConfig.VERSION_CODE) {
            runOnDefaultDispatcher { migrateProfilesOnAppUpdate(lastCode, BuildConfig.VERSION_CODE) }
        }

        AppIconManager.init(this)

        NotificationManagerCompat.from(this).createNotificationChannelsCompat(
            listOf(
                NotificationChannelCompat.Builder("service-proxy", NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(getString(R.string.service_proxy))
                    .build(),
                NotificationChannelCompat.Builder("service-live-update", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(getString(R.string.service_live_update))
                    .setSound(null, null)
                    .setVibrationEnabled(false)
                    .build(),
            )
        )
    }

    companion object {
        lateinit var application: SagerNet

        val isInitialized: Boolean
            get() = ::application.isInitialized

        @JvmName("isInitializedFn")
        fun isInitialized() = isInitialized

        /** The version name, with the preview name after it on preview builds. */
        val appVersionNameForDisplay: String
            get() = if (BuildConfig.PRE_VERSION_NAME.isBlank()) BuildConfig.VERSION_NAME
            else "${BuildConfig.VERSION_NAME} (${BuildConfig.PRE_VERSION_NAME})"

        /** Puts [text] on the clipboard; false when the system refuses. */
        fun trySetPrimaryClip(text: String): Boolean = try {
            application.getSystemService<ClipboardManager>()!!
                .setPrimaryClip(ClipData.newPlainText(null, text))
            true
        } catch (e: RuntimeException) {
            Logs.w(e)
            false
        }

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
