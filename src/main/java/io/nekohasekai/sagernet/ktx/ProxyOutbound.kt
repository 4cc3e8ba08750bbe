/*
 * Requests the app itself makes (update checks, contributor lists, rule sets) go through the
 * running proxy's local mixed inbound (with its user when it needs one) while the service runs, and directly while it is stopped.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.database.DataStore
import libcore.HTTPClient

fun HTTPClient.tryProxyOutbound() {
    if (DataStore.serviceState.started) trySocks5(DataStore.mixedPort, DataStore.mixedUsername, DataStore.mixedPassword)
}

@JvmName("tryProxyOutboundOf")
fun tryProxyOutbound(client: HTTPClient) = client.tryProxyOutbound()
