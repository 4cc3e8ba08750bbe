/*
 * Bundles one day's pending host, rule and hourly traffic lists.
 */
package io.nekohasekai.sagernet.utils

/**
 * Every field has an empty default.
 */
data class PendingToolboxTrafficModel(
    val day: String = "",
    val hosts: List<PendingHostTrafficModel> = emptyList(),
    val rules: List<PendingRuleTrafficModel> = emptyList(),
    val hours: List<PendingHourTrafficModel> = emptyList(),
)
