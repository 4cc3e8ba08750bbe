/*
 * Immutable record keyed by ip, where the nullable score and flags keep null distinct from zero or
 * false and the text fields default empty.
 */
package io.nekohasekai.sagernet.utils

data class IpPureRiskSignal(
    val ip: String,
    val fraudScore: Int? = null,
    val isResidential: Boolean? = null,
    val isBroadcast: Boolean? = null,
    val countryCode: String = "",
    val country: String = "",
    val region: String = "",
    val city: String = "",
    val asn: String = "",
    val org: String = ""
)
