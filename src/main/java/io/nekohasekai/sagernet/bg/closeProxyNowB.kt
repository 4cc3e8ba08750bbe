/*
 * Closes a proxy instance directly; any exception from close reaches the caller.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.ProxyInstance

/**
 * Close a proxy instance, propagating any failure.
 */
internal inline fun closeProxyNowB(proxy: ProxyInstance) {
    proxy.close()
}
