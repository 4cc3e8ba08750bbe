/*
 * Drops parsed beans that repeat an earlier one (same server and settings, names aside), keeping
 * the first of each.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.AbstractBean
import moe.landaro.nb4a.Protocols

fun deduplicateProxies(proxies: List<AbstractBean>): List<AbstractBean> = proxies.distinctBy { bean ->
    Protocols.Deduplication(bean, ProxyEntity().putBean(bean).displayType()).hash()
}
