/*
 * Runs the proxy as the system VPN. It shares the service core with ProxyService (the
 * BaseService.Interface defaults); the system binds it through android.net.VpnService and may
 * revoke it, which stops it. The engine opens the tunnel through the platform interface the
 * native core calls back into.
 */
package io.nekohasekai.sagernet.bg

import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import android.net.VpnService as BaseVpnService

class VpnService : BaseVpnService(), BaseService.Interface {

    override val data = BaseService.Data(this)
    override val tag = "SagerNetVpnService"
    override var wakeLock: PowerManager.WakeLock? = null
    override var upstreamInterfaceName: String? = null

    override fun acquireWakeLock() {
        wakeLock = SagerNet.power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sagernet:vpn").apply { acquire() }
    }

    override fun createNotification(profileName: String) = ServiceNotification(
        this, profileName, if (DataStore.liveUpdateEnabled) "service-live-update" else "service-proxy", true
    )

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super<BaseVpnService>.onBind(intent) else super<BaseService.Interface>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) =
        super<BaseService.Interface>.onStartCommand(intent, flags, startId)

    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        detachService()
        runCatching { data.smartAutoStopController?.stop() }
        data.smartAutoStopController = null
        super.onDestroy()
        data.binder.close()
    }
}
