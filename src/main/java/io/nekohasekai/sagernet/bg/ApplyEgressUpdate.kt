/*
 * Pushes egress details into the service notification, or only refreshes it when no detail is
 * known.
 */
package io.nekohasekai.sagernet.bg

suspend fun BaseService.Data.applyEgressUpdate(
    egressIp: String?,
    egressCountry: String?,
    egressCountryCode: String?,
    egressProfileId: Long,
) {
    // If the IP, country and country code are all null or blank, there is nothing to show, so the
    // live update is only redrawn.
    if (egressIp.isNullOrBlank() && egressCountry.isNullOrBlank() && egressCountryCode.isNullOrBlank()) {
        notification?.refreshLiveUpdate()
        return
    }
    // The argument order differs from this function's: the profile id comes before the country
    // code.
    notification?.applyExternalEgressUpdate(
        egressIp,
        egressCountry,
        egressProfileId,
        egressCountryCode,
    )
}
