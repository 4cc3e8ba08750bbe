/*
 * Closes a proxy instance and discards any exception the close throws.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.ProxyInstance

fun closeProxy(instance: ProxyInstance) {
    runCatching { instance.close() }
}
