/*
 * Holds the reported state of a server on one port: whether it is running, whether it uses UDP,
 * and any error text.
 */
package io.nekohasekai.sagernet.utils

data class IperfServerInfoModel(
    val port: Int,
    val running: Boolean,
    val udp: Boolean,
    val error: String,
)
