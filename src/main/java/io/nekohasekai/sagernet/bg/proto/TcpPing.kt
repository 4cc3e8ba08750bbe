/*
 * Measures a proxy node's latency by timing a plain TCP connect to its server and returning
 * milliseconds. Hysteria, TUIC and WireGuard nodes are handed to UrlTest for both the test and the
 * timeout budget, so callers use one entry point for every node.
 */
package io.nekohasekai.sagernet.bg.proto

import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.ktx.Logs
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TcpPing(service: ISagerNetService? = null) {

    /**
     * Read once when the instance is built, so later setting changes don't reach this instance.
     */
    private val timeout = DataStore.connectionTestTimeout
    private val urlTest = UrlTest(service = service)

    private fun usesUrlTest(entity: ProxyEntity): Boolean {
        return when (entity.requireBean()) {
            // Hysteria/TUIC/WireGuard 服务通常走 UDP/QUIC，TCP ping 不能代表真实可用性。
            is HysteriaBean, is TuicBean, is WireGuardBean -> true
            else -> false
        }
    }

    /**
     * 与单节点连接测试 URLTest 对齐：使用 UDP/连接策略的节点不能只用 TCP ping。
     */
    fun totalTimeoutMillis(entity: ProxyEntity): Long {
        return if (usesUrlTest(entity)) {
            urlTest.totalTimeoutMillis(entity)
        } else {
            // TCP budget is the connect timeout plus 1500 ms of slack; a 3000 ms timeout gives
            // 4500.
            timeout.toLong() + 1500L
        }
    }

    /**
     * Returns either UrlTest's result or an Int latency in ms, and connect failures propagate as
     * exceptions.
     */
    suspend fun doTest(entity: ProxyEntity): Any = withContext(Dispatchers.IO) {
        if (usesUrlTest(entity)) {
            Logs.d("TcpPing ${entity.displayName()}: UDP/QUIC protocol, using URLTest directly")
            return@withContext urlTest.doTest(entity)
        }

        val bean = entity.requireBean()
        val host = bean.finalAddress?.takeIf { it.isNotBlank() } ?: bean.serverAddress
        // A finalPort of 0 counts as unset and falls back to serverPort, then 443.
        val port = if (bean.finalPort != 0) bean.finalPort else (bean.serverPort ?: 443)

        // Throws IllegalStateException before any socket is opened.
        check(!host.isNullOrBlank() && port in 1..65535) { "Invalid host or port: $host:$port" }

        Logs.d("TcpPing ${entity.displayName()}: start, host=$host, port=$port, timeout=${timeout}ms")

        val socket = Socket()
        try {
            // Binding and protecting happen before connect so the probe skips the VPN tunnel, and
            // any failure here is ignored.
            if (Build.VERSION.SDK_INT >= 23) try { SagerNet.underlyingNetwork?.bindSocket(socket) } catch (_: Throwable) {}
            try { DataStore.vpnService?.protect(socket) } catch (_: Throwable) {}

            val address = InetSocketAddress(host, port)
            val start = SystemClock.elapsedRealtime()
            socket.connect(address, timeout)
            // Clamped to at least 1 so a sub-millisecond connect never reports 0.
            val latency = (SystemClock.elapsedRealtime() - start).toInt().coerceAtLeast(1)
            Logs.d("TcpPing ${entity.displayName()}: done, latency=${latency}ms")
            return@withContext latency as Any
        } finally {
            // Runs on success and failure, and close errors are swallowed so they don't replace
            // the result.
            try { socket.close() } catch (_: Throwable) {}
        }
    }
}
