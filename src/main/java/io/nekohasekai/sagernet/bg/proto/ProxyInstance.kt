/*
 * The engine instance the service runs for the selected profile, with the title the notification
 * shows for it and the traffic loop that counts its bytes.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import libcore.Libcore

class ProxyInstance(profile: ProxyEntity) : BoxInstance(profile) {

    var displayProfileName: String = profile.displayName()

    var looper: TrafficLooper? = null

    /**
     * An AmneziaWG tunnel carries nothing until its handshake is done: wait until a test request
     * through the engine succeeds, at most [timeoutMs]. Other profiles do not wait.
     */
    suspend fun awaitAmneziaWGHandshake(timeoutMs: Int) {
        if (profile.wgBean?.isAwg() != true) return
        withTimeoutOrNull(timeoutMs.toLong()) {
            while (runCatching { Libcore.urlTest(box, DataStore.connectionTestURL, 3000) }.isFailure) delay(500)
        }
    }
}
