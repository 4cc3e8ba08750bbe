package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The system's side of a service in tests: it creates [cls], hands its binder to the app's
 * connections (Action.SERVICE) and runs the start command when the app starts the service.
 */
class ServiceHost<T : Service>(private val cls: Class<T>) {

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(cls).create()
    val service: T get() = controller.get()

    init {
        val bind = Intent(Action.SERVICE).setClassName(app, cls.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
    }

    /** The system ends the service (as when it is stopped or its process goes). */
    fun destroy() {
        controller.destroy()
    }

    /** Runs the start command for the service start the app asked for last. */
    fun startRequested() {
        val started = shadowOf(app).nextStartedService
        assertEquals(cls.name, started.component!!.className)
        controller.withIntent(started).startCommand(0, 1)
    }

    companion object {
        /** Runs the main thread's queue until [cond] holds (work on other threads may post to it). */
        fun idleUntil(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}

/**
 * A profile to connect through on this machine: a web server that answers "hello", [hops] SOCKS
 * profiles whose servers are engines of their own (their mixed inbounds connect directly), the
 * selected profile (the one SOCKS profile, else a chain of them in order), proxy mode on a free
 * mixed port, and the host of the proxy service. [close] ends them all.
 */
class LocalSocksProfile(hops: Int = 1) : AutoCloseable {

    val web: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("hello".toByteArray()) } }
        start()
    }
    val upstreamPorts = List(hops) { freePort() }
    /** The engines serving the hops, in order. */
    val upstreams = upstreamPorts.map { port ->
        Libcore.newSingBoxInstance(
            JSONObject().put("inbounds", JSONArray().put(
                JSONObject().put("type", "mixed").put("listen", "127.0.0.1").put("listen_port", port)
            )).toString(), null
        ).apply { start() }
    }
    /** The SOCKS profiles, in order: "local socks", or "hop 1", "hop 2", … */
    val hopIds = upstreamPorts.mapIndexed { index, port ->
        SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(SOCKSBean().apply {
            serverAddress = "127.0.0.1"; serverPort = port; name = if (hops == 1) "local socks" else "hop ${index + 1}"; initializeDefaultValues()
        }))
    }
    val host: ServiceHost<ProxyService>

    init {
        DataStore.selectedProxy = hopIds.singleOrNull() ?: SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = DataStore.currentGroupId()).putBean(ChainBean().apply {
            name = "local chain"; proxies = hopIds.toMutableList(); initializeDefaultValues()
        }))
        DataStore.serviceMode = "proxy"
        DataStore.mixedPort = freePort()
        host = ServiceHost(ProxyService::class.java)
    }

    override fun close() {
        host.destroy()
        upstreams.forEach { it.close() }
        web.stop(0)
    }

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
