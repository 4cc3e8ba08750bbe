/*
 * Gateway, DNS servers and optional interface name of the local network.
 */
package io.nekohasekai.sagernet.utils

data class LocalNetworkEndpoints(
    val gateway: String?,
    val dnsServers: List<String>,
    val interfaceName: String? = null,
)
