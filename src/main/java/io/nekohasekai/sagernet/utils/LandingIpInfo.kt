/*
 * One lookup of an exit (landing) IP: where it is, who runs its network, how long the lookup took
 * and which service answered. isHosting and isProxy are Any? because the lookups store Booleans
 * while the placeholder in LandingIpQueryBody stores display words; only a true Boolean counts as
 * a hit.
 */
package io.nekohasekai.sagernet.utils

data class LandingIpInfo(
    val ip: String,
    val country: String,
    val countryCode: String,
    val countryFlag: String,
    val city: String,
    val region: String,
    val isp: String,
    val org: String,
    val asn: String,
    val latencyMs: Long,
    val queryTimestamp: Long = System.currentTimeMillis(),
    val ipType: String = "",
    val isHosting: Any? = null,
    val isProxy: Any? = null,
    val isVpn: Boolean? = null,
    val isTor: Boolean? = null,
    val source: String = "",
    val riskLevel: IpRiskLevel = IpRiskLevel.CLEAN,
    val riskScore: Int = 0,
    val ipUsageType: String = "",
    val ipCategories: List<String> = emptyList(),
    val fraudScore: Int? = null,
    val qualityLabel: String = "",
    val fetchedAt: Long = 0L,
) {

    /** The network type to show: ipType, else the usage type. */
    val typeLabel: String get() = ipType.ifBlank { ipUsageType }

    /** The network word a placeholder keeps in isHosting (the lookups keep a Boolean there). */
    val networkType: String get() = isHosting as? String ?: ""

    /** City, region and country without blanks or repeats, joined by ", ". */
    val locationText: String
        get() = listOf(city, region, country).filter { it.isNotBlank() }.distinct().joinToString(", ")
}
