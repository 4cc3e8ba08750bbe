/*
 * Pairs a resolver's IP address with its geo string.
 */
package io.nekohasekai.sagernet.utils

data class DnsResolverInfo(
    val ip: String,
    val geo: String
)
