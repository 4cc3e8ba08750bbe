/*
 * Holds the outcome of looking up which rule sets cover a target's host and IPs.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class RuleSetLookupResultModel(
    val target: String,
    val host: String,
    val ips: List<String>,
    val matches: List<RuleSetMatchModel>,
    val elapsedMs: Double,
    val error: String,
)
