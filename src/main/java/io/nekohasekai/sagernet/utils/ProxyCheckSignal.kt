/*
 * Holds a proxy-check result for one IP address.
 */
package io.nekohasekai.sagernet.utils

data class ProxyCheckSignal(
    val ip: String,
    val risk: Int? = null,
    val isProxy: Boolean? = null,
    val type: String = "",
    val provider: String = "",
    val org: String = "",
)
