/*
 * Describes one service test target with fixed identity and URL, plus mutable result fields that
 * start idle, zeroed, blank or dash.
 */
package io.nekohasekai.sagernet.utils

data class ServiceStatusItem(
    val id: String,
    val name: String,
    val category: ServiceCategory,
    val iconRes: Int,
    val testUrl: String,
    var state: ServiceTestState = ServiceTestState.IDLE,
    var latencyMs: Long = 0,
    var outboundIp: String = "",
    var regionCode: String = "",
    var countryFlag: String = "",
    var subtitle: String = "-",
    var testTimestamp: String = "-",
    var extraDetails: String = ""
)
