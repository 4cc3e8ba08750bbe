/*
 * Like closeProxy, it closes the instance and ignores any thrown exception.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.ProxyInstance

fun closeProxyFallback(instance: ProxyInstance) {
    runCatching { instance.close() }
}
