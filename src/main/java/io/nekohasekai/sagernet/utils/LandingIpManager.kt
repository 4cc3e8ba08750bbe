/*
 * Looks up the location and network owner of an IP address by asking several lookup services, then
 * turns the best answer into a ConnectionIpGeo that is also cached by address. When direct lookup
 * is allowed and the service is not connected, one basic query is used; otherwise three lookup
 * chains race, the later ones starting after short delays. Each chain tries its services in turn
 * and only moves on when an answer matches the queried address but lacks ISP, ASN or country
 * details. The same start time and user agent go to every fetch.
 */
package io.nekohasekai.sagernet.utils

import com.google.common.net.InetAddresses
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.unwrapIPV6Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.net.InetAddress

object LandingIpManager {

    // Keeps the info only when the address it reports is the one that was queried.
    private fun CoroutineScope.verifyIpInfo(expectedInet: InetAddress, info: LandingIpInfo?): LandingIpInfo? {
        // Both sides are parsed to InetAddress, so different spellings of one address, such as
        // compressed and expanded IPv6, still match; a reported ip that will not parse gives null.
        if (info != null && runCatching { InetAddresses.forString(info.ip) }.getOrNull() == expectedInet) {
            return info
        }
        return null
    }

    /**
     * Races four basic lookups, each paired with a start delay in milliseconds; the winner is not
     * checked against the queried address here, so the caller verifies it.
     */
    private suspend fun CoroutineScope.raceBasicDetail(
        cleanIp: String,
        ua: String,
        startTime: Long
    ): LandingIpInfo? = raceFirstNonNull(
        listOf(
            0L to { fetchFromIpApiCom(cleanIp, "", ua, startTime, null) },
            250L to { fetchFromIpLocate(cleanIp, "", ua, startTime, null) },
            450L to { fetchFromGeoJs(cleanIp, "", ua, startTime, null) },
            600L to { fetchFromIpQueryIo(cleanIp, "", ua, startTime, null) }
        )
    )

    private suspend fun CoroutineScope.queryIpGeoFirst(
        cleanIp: String,
        ua: String,
        startTime: Long,
        scope: CoroutineScope,
        expectedInet: InetAddress
    ): LandingIpInfo? {
        // A verified answer with both ISP and ASN is returned at once; any
        // other answer falls through to the basic race.
        scope.verifyIpInfo(expectedInet, fetchFromIpInfoIo(cleanIp, "", ua, startTime, null))
            ?.takeIf { !it.isp.isNullOrBlank() && !it.asn.isNullOrBlank() }
            ?.let { return it }
        val basic = raceBasicDetail(cleanIp, ua, startTime) ?: return null
        return scope.verifyIpInfo(expectedInet, basic)
    }

    private suspend fun CoroutineScope.queryIpGeoSecond(
        cleanIp: String,
        ua: String,
        startTime: Long,
        scope: CoroutineScope,
        expectedInet: InetAddress
    ): LandingIpInfo? {
        // A missing or mismatched answer ends this chain with null instead of trying the next
        // service; a verified answer lacking ISP or ASN moves on.
        val ipSb = scope.verifyIpInfo(
            expectedInet,
            fetchFromIpWhoIs(cleanIp, "", ua, startTime, null)
        ) ?: return null
        if (!ipSb.isp.isNullOrBlank() && !ipSb.asn.isNullOrBlank()) return ipSb
        val ipAi = scope.verifyIpInfo(
            expectedInet,
            fetchFromIpApiIs(cleanIp, "", ua, startTime, null)
        ) ?: return null
        if (!ipAi.isp.isNullOrBlank() && !ipAi.asn.isNullOrBlank()) return ipAi
        return scope.verifyIpInfo(
            expectedInet,
            fetchFromIpTwo(cleanIp, "", ua, startTime, null)
        )
    }

    private suspend fun CoroutineScope.queryIpGeoThird(
        cleanIp: String,
        ua: String,
        startTime: Long,
        scope: CoroutineScope,
        expectedInet: InetAddress
    ): LandingIpInfo? {
        // Here the bar is country code plus ASN rather than ISP plus ASN, and a mismatch again
        // stops the chain.
        val cf = scope.verifyIpInfo(
            expectedInet,
            fetchFromCloudflare(cleanIp, "", ua, startTime, null)
        ) ?: return null
        if (cf.countryCode.isNotBlank() && cf.asn.isNotBlank()) return cf
        val cd = scope.verifyIpInfo(
            expectedInet,
            fetchFromCloudflareDoh(cleanIp, "", ua, startTime, null)
        ) ?: return null
        if (cd.countryCode.isNotBlank() && cd.asn.isNotBlank()) return cd
        val ca = scope.verifyIpInfo(
            expectedInet,
            fetchFromConnectivityCheck(cleanIp, "", ua, startTime, null)
        )
        // The last service must also carry a country code and ASN, so a verified but bare answer
        // still gives null.
        return if (ca != null && ca.countryCode.isNotBlank() && ca.asn.isNotBlank()) ca else null
    }

    /**
     * Where [ip] is: the cached answer, else a lookup; null when the input is no IP literal or no
     * service answers. [allowDirectLookup] lets a disconnected app ask one service directly.
     */
    suspend fun lookupIpGeo(ip: String, allowDirectLookup: Boolean = false): ConnectionIpGeo? {
        val cleanIp = unwrapIPV6Host(ip.trim())
        return ipGeoCache[cleanIp] ?: coroutineScope { lookupIpGeoBody(allowDirectLookup, cleanIp) }
    }

    private suspend fun CoroutineScope.lookupIpGeoBody(allowDirectLookup: Boolean, cleanIp: String): ConnectionIpGeo? {
        val startTime = System.currentTimeMillis()
        val ua = USER_AGENT
        val scope = this
        // Input that is not a literal IP address returns null here, before any network request.
        val expectedInet = runCatching { InetAddresses.forString(cleanIp) }.getOrNull() ?: return null

        // The single direct query runs only when the caller allows it and the service is not
        // connected; otherwise, if the race has no answer within 4500 ms, the whole lookup returns
        // null.
        val detailedInfo = if (allowDirectLookup && !DataStore.serviceState.connected) {
            scope.verifyIpInfo(
                expectedInet,
                queryIpBasicDetail(cleanIp, allowDirectLookup = true).getOrNull()
            )
        } else {
            // Staggered race between the lookup chains; the first non-null answer wins.
            withTimeoutOrNull(4500) {
                raceFirstNonNull(
                    listOf(
                        0L to { queryIpGeoFirst(cleanIp, ua, startTime, scope, expectedInet) },
                        200L to { queryIpGeoSecond(cleanIp, ua, startTime, scope, expectedInet) },
                        450L to { queryIpGeoThird(cleanIp, ua, startTime, scope, expectedInet) }
                    )
                )
            }
        } ?: return null

        val geo = ConnectionIpGeo(
            cleanIp,
            detailedInfo.asn,
            buildString {
                if (detailedInfo.countryFlag.isNotBlank()) {
                    append(detailedInfo.countryFlag).append(' ')
                }
                // Blank parts are dropped and repeats removed: city Tokyo, region Tokyo, country
                // Japan gives "Tokyo, Japan"; if all three are blank, the country code is used,
                // then a fixed placeholder.
                append(
                    listOf(
                        detailedInfo.city,
                        detailedInfo.region,
                        detailedInfo.country
                    ).filter { it.isNotBlank() }
                        .distinct()
                        .joinToString(", ")
                        .ifBlank {
                            detailedInfo.countryCode.ifBlank { "未知地区" }
                        }
                )
            }.trim(),
            detailedInfo.isp.ifBlank { detailedInfo.org },
            false,
            source = detailedInfo.source,
            queryTimestamp = detailedInfo.queryTimestamp
        )
        // The cache is emptied all at once when it holds more than 256 entries, so it never
        // exceeds 257; at 257, the next lookup clears it and leaves only the new entry.
        if (ipGeoCache.size > 256) ipGeoCache.clear()
        ipGeoCache[cleanIp] = geo
        return geo
    }

}
