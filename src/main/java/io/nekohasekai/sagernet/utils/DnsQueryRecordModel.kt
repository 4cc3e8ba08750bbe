/*
 * Holds one DNS answer record: name, type, TTL and data.
 */
package io.nekohasekai.sagernet.utils

data class DnsQueryRecordModel(
    val name: String,
    val type: String,
    val ttl: Long,
    val data: String
)
