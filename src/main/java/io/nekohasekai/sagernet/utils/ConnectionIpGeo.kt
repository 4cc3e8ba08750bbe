/*
 * Where a connection's remote IP is: its ASN, a location line led by the country flag, and the
 * network owner. isLocal marks addresses that were never looked up.
 */
package io.nekohasekai.sagernet.utils

data class ConnectionIpGeo(
    val ip: String,
    val asn: String,
    val location: String,
    val org: String,
    val isLocal: Boolean,
    val source: String = "",
    val queryTimestamp: Long = System.currentTimeMillis(),
)
