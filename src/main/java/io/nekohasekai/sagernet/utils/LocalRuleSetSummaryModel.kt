/*
 * Immutable rule-set summary holding two counts, a readiness flag, names and an error string.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class LocalRuleSetSummaryModel(
    val srsCount: Int,
    val geositeCount: Int,
    val geoipReady: Boolean,
    val srsNames: List<String>,
    val error: String
)
