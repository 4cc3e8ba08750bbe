/*
 * Immutable value for one trace step, where equality compares every field.
 */
package io.nekohasekai.sagernet.utils

data class DnsTraceStepModel(
    val index: Int,
    val payload: String,
    val action: String,
    val server: String,
    val matched: Boolean,
    val skipped: String,
    val durationUs: Long,
)
