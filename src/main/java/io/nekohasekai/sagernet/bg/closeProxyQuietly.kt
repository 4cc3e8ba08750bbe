/*
 * Closes a proxy instance and discards any Throwable, so closing never fails the caller.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.ProxyInstance

/**
 * Close a proxy instance, swallowing any Throwable.
 */
internal inline fun closeProxyQuietly(proxy: ProxyInstance) {
    try {
        proxy.close()
    } catch (_: Throwable) {
    }
}
