/*
 * Closes an optional stale proxy, does nothing on null, and discards any Throwable from close.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.ProxyInstance

/**
 * Close a stale ProxyInstance if there is one, swallowing any Throwable.
 */
internal fun closeStaleProxy(staleProxy: ProxyInstance?) {
    try {
        staleProxy?.close()
    } catch (_: Throwable) {
    }
}
