/*
 * Describes one rule checked during a route trace: its position, payload, outcome and timing.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class RouteTraceStepModel(
    val index: Int,
    val type: String,
    val payload: String,
    val action: String,
    val outbound: String,
    val matched: Boolean,
    val skipped: String,
    val durationUs: Long,
)
