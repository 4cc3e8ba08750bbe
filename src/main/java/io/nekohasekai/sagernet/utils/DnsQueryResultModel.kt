/*
 * Holds one DNS lookup outcome: query, server, route, outbound, response code, answers, elapsed
 * time and error text.
 */
package io.nekohasekai.sagernet.utils

data class DnsQueryResultModel(
    val domain: String,
    val type: String,
    val mode: String,
    val server: String,
    val direct: Boolean,
    val rcode: String,
    val answers: List<DnsQueryRecordModel>,
    val elapsed: Double,
    val route: String,
    val outbound: String,
    val error: String
)
