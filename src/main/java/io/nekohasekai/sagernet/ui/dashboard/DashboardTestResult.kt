/*
 * Holds the outcome of one dashboard connectivity test, with status, latency, flags and text.
 */
package io.nekohasekai.sagernet.ui.dashboard

data class DashboardTestResult(
    val success: Boolean,
    val httpStatus: Int?,
    val latencyMs: Long,
    val clashApiReady: Boolean,
    val isHttps: Boolean,
    val summary: String,
    val detail: String,
)
