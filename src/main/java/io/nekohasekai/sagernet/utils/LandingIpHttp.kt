/*
 * The two ways the exit-IP lookups reach a service. A strict GET goes out through the app's own
 * mixed inbound, so it leaves by the proxy's exit, and when made under a query generation it is
 * tracked in activeCalls until it completes. A direct GET goes out on the underlying network,
 * outside the proxy. Both give the body of a 2xx answer, or null.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * One pool and dispatcher for every lookup, so evictConnectionPool drops the connections that
 * gave an answer being rechecked.
 */
private val landingBaseClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .build()
}

/**
 * Through the mixed inbound: as an HTTP proxy with basic credentials when the inbound needs them,
 * else as SOCKS. A disabled inbound or a port of 0 leaves OkHttp's own proxy selection.
 */
private fun LandingIpManager.landingStrictClient(timeoutMs: Long): OkHttpClient {
    val builder = landingBaseClient.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
    val mixedPort = DataStore.mixedPort
    if (!DataStore.mixedInboundDisabled && mixedPort > 0) {
        if (DataStore.mixedInboundNeedsAuth) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", mixedPort)))
            val auth = Credentials.basic(DataStore.mixedUsername, DataStore.mixedPassword)
            builder.proxyAuthenticator { route, response -> landingAuthenticate(auth, route, response) }
        } else {
            builder.proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", mixedPort)))
        }
    }
    return builder.build()
}

/** No proxy, and bound to the underlying network when the service knows it. */
private fun landingDirectClient(timeoutMs: Long): OkHttpClient {
    val builder = landingBaseClient.newBuilder()
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .proxy(Proxy.NO_PROXY)
    SagerNet.underlyingNetwork?.let { builder.socketFactory(it.socketFactory) }
    return builder.build()
}

private fun landingRequest(url: String, ua: String): Request = Request.Builder()
    .url(url)
    .header("User-Agent", ua)
    .header("Accept", "application/json, text/plain, */*")
    .build()

/** A GET through the proxy; with myGen set, a query that is no longer current gets null at once. */
suspend fun LandingIpManager.executeStrictGet(
    url: String,
    ua: String,
    myGen: Long?,
    timeoutMs: Long = 5000L,
): String? {
    if (myGen != null && queryGeneration.get() != myGen) return null
    val call = landingStrictClient(timeoutMs).newCall(landingRequest(url, ua))
    if (myGen != null) activeCalls.add(call)
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation(CancelStrictGetCall(call, myGen))
        call.enqueue(StrictGetCallback(myGen, cont))
    }
}

/** A GET outside the proxy. */
suspend fun LandingIpManager.executeDirectGet(url: String, ua: String, timeoutMs: Long): String? {
    val call = landingDirectClient(timeoutMs).newCall(landingRequest(url, ua))
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation(CancelCall(call))
        call.enqueue(DirectGetCallback(cont))
    }
}

fun LandingIpManager.evictConnectionPool() {
    landingBaseClient.connectionPool.evictAll()
}

/**
 * Answers the mixed inbound's challenge with the credentials in arg once; a request that already
 * carried them was refused, so null gives up.
 */
fun LandingIpManager.landingAuthenticate(arg: String, route: Route?, response: Response): Request? {
    if (response.request.header("Proxy-Authorization") != null) return null
    return response.request.newBuilder().header("Proxy-Authorization", arg).build()
}
