/*
 * Immutable check row whose nullable hit carries three states: true, false or null.
 */
package io.nekohasekai.sagernet.utils

data class IpRiskCheckItem(
    val group: IpRiskGroup,
    val key: String,
    val label: String,
    val hit: Boolean?
)
