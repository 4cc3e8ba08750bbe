/*
 * URL latency test of one profile: the milliseconds a GET of the test link takes through it. The
 * profile the service runs is tested through the service's engine; any other profile gets an
 * engine of its own, with its inbound on a free port of 127.0.0.1, for the test's length.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import libcore.Libcore

class UrlTest(
    private val link: String = DataStore.connectionTestURL,
    private val service: ISagerNetService? = null,
) {

    /** Read once when the instance is built, like TcpPing's. */
    private val timeout = DataStore.connectionTestTimeout

    private fun isAwg(entity: ProxyEntity) = entity.wgBean?.isAwg() == true

    /** The test's budget: the request, plus the handshake an AmneziaWG tunnel needs first. */
    fun totalTimeoutMillis(entity: ProxyEntity): Long {
        val handshake = if (isAwg(entity)) UrlTestKt.amneziaWGHandshakeTimeoutMillis(timeout).toLong() else 0L
        return timeout.toLong() + handshake + 2000L
    }

    private fun runsInService(entity: ProxyEntity) = service != null &&
            entity.id == DataStore.currentProfile &&
            runCatching { service?.state == BaseService.State.Connected.ordinal }.getOrDefault(false)

    suspend fun doTest(entity: ProxyEntity): Int {
        val testTimeout = if (isAwg(entity)) UrlTestKt.amneziaWGHandshakeTimeoutMillis(timeout) else timeout
        if (runsInService(entity)) return runInterruptible(Dispatchers.IO) {
            if (isAwg(entity)) service!!.urlTestActiveAmneziaWG(entity.id, link, testTimeout) else service!!.urlTestCustomUrl(link, 1)
        }
        val instance = TestInstance(entity)
        try {
            withContext(Dispatchers.IO) { instance.init() }
            return runInterruptible(Dispatchers.IO) {
                instance.launch()
                Libcore.urlTest(instance.box, link, testTimeout)
            }
        } finally {
            instance.close()
        }
    }
}
