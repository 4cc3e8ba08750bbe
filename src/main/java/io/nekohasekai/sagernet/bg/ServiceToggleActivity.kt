/*
 * Offers an intent and an immutable PendingIntent that launch this activity. Its onCreate runs
 * toggle once and always finishes. toggle can also be called directly, and it decides from
 * DataStore.liveServiceState and serviceMode. All callers share one companion timestamp that
 * debounces toggles.
 */
package io.nekohasekai.sagernet.bg

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.VpnRequestActivity

/**
 * Invisible activity that toggles the proxy service based on
 * `DataStore.liveServiceState` and finishes immediately:
 *   - Stopping or started  → stop the proxy.
 *   - Suspended            → smart-resume (via VpnRequestActivity if VPN
 *                            permission is missing).
 *   - otherwise            → start the proxy (via VpnRequestActivity if VPN
 *                            permission is missing).
 *
 * Toggles repeated within 500 ms are ignored.
 */
class ServiceToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated, so it finishes without toggling
        // again; the finally makes finish run even if toggle throws.
        if (savedInstanceState == null) {
            try {
                toggle(this)
            } finally {
                finish()
            }
        } else {
            finish()
        }
    }

    companion object {
        /**
         * Starting at -500 lets the first toggle pass even when elapsedRealtime is below 500: at
         * now = 100, 100 - (-500) = 600, which is not under 500.
         */
        private var lastToggle = -500L

        fun intentFor(context: Context): Intent = Intent(context, ServiceToggleActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        /**
         * The fixed request code 1001 with FLAG_UPDATE_CURRENT makes repeated calls return the
         * same PendingIntent, updated in place.
         */
        fun pendingIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            1001,
            intentFor(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        fun toggle(context: Context) {
            val now = SystemClock.elapsedRealtime()
            // Toggles at 1000 and 1300 ms: the second sees 300 < 500 and is dropped, leaving
            // lastToggle at 1000.
            if (now - lastToggle < 500) return
            lastToggle = now

            val state = DataStore.liveServiceState
            when {
                state == BaseService.State.Stopping -> SagerNet.stopService()
                state.started -> SagerNet.stopService()
                // VpnService.prepare returns an Intent while VPN consent is still needed. In that
                // case a suspended service is stopped first, and VpnRequestActivity is opened
                // instead of starting directly.
                DataStore.serviceMode == "vpn" && VpnService.prepare(context) != null -> {
                    if (state == BaseService.State.Suspended) {
                        SagerNet.stopService()
                    }
                    context.startActivity(
                        Intent(context, VpnRequestActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                state == BaseService.State.Suspended -> SagerNet.smartResume()
                else -> SagerNet.startService()
            }
        }
    }
}
