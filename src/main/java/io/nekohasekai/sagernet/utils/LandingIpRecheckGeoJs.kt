/*
 * Re-queries only GeoJs, with empty strings where verifiedInfo passes the raw IP and country code.
 */
package io.nekohasekai.sagernet.utils

internal suspend fun recheckGeoJs(
    ua: String,
    startTime: Long,
    myGen: Long
): LandingIpInfo? = LandingIpManager.fetchFromGeoJs("", "", ua, startTime, myGen)
