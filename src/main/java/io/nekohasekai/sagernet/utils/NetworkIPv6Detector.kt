/*
 * Works out whether the device's physical network, as opposed to a VPN, offers usable IPv4 and
 * routable public IPv6, and passes the IPv6 result to the native core. Link addresses are filtered
 * by isUsableIPv4Address and isPublicIPv6Address, then checked against the route table in
 * evaluateCapabilities. syncToCore inspects either the LinkProperties it is given or the default
 * physical network. buildAddressSignature reduces the same addresses to a stable string so two
 * network states can be compared. When no network or properties are available, the result assumes
 * IPv4 only.
 */
package io.nekohasekai.sagernet.utils

import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build
import io.nekohasekai.sagernet.SagerNet
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import libcore.Libcore

object NetworkIPv6Detector {

    data class NetworkIpCapabilities(
        val hasIPv4: Boolean,
        val hasPublicIPv6: Boolean
    )

    fun buildAddressSignature(properties: LinkProperties?): String {
        if (properties == null) return ""
        val addrs = properties.linkAddresses.mapNotNull { it.address }
        return buildAddressSignature(addrs)
    }

    /**
     * IPv4 addresses are kept whole and public IPv6 addresses are cut to their /64 prefix, so
     * 2001:db8::5 and 2001:db8::9 collapse into one entry. Distinct and sorted make the string
     * independent of address order. Other addresses are dropped, so a link with only private IPv6
     * gives the same signature as one with no IPv6.
     */
    internal fun buildAddressSignature(addrs: Iterable<InetAddress?>): String {
        val parts = ArrayList<String>()
        for (addr in addrs) {
            if (addr == null) continue
            if (isUsableIPv4Address(addr)) {
                val host = addr.hostAddress
                if (host != null) parts.add(host)
            } else if (isPublicIPv6Address(addr)) {
                parts.add(normalizeIPv6Prefix64(addr as Inet6Address))
            }
        }
        return parts.distinct().sorted().joinToString(",")
    }

    /**
     * For example, a public IPv6 address on a link whose routes include only an IPv4 default route
     * yields hasPublicIPv6 false.
     */
    internal fun evaluateCapabilities(
        addrs: Collection<InetAddress>,
        hasRoutes: Boolean,
        hasIPv6DefaultRoute: Boolean
    ): NetworkIpCapabilities {
        val hasIPv4 = addrs.any(::isUsableIPv4Address)
        val hasPublicIPv6 = addrs.any(::isPublicIPv6Address)
        // A public IPv6 address only counts if there is no route table or it has an IPv6 default route
        val hasUsablePublicIPv6 = hasPublicIPv6 && (!hasRoutes || hasIPv6DefaultRoute)
        return NetworkIpCapabilities(hasIPv4 = hasIPv4, hasPublicIPv6 = hasUsablePublicIPv6)
    }

    /**
     * SagerNet.underlyingNetwork takes priority. Otherwise the active network is used, but only on
     * API 23 and later and only when it is not a VPN, because a VPN's addresses say nothing about
     * the physical link.
     */
    fun inspectDefaultPhysicalNetwork(): NetworkIpCapabilities {
        val connectivity = SagerNet.connectivity
        var network = SagerNet.underlyingNetwork
        if (network == null) {
            network =
                if (Build.VERSION.SDK_INT >= 23) connectivity.activeNetwork
                else null
            if (network != null) {
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                ) {
                    network = null
                }
            }
        }
        // With no physical network found, the result falls back to IPv4 available and IPv6
        // unavailable.
        if (network == null) {
            return NetworkIpCapabilities(hasIPv4 = true, hasPublicIPv6 = false)
        }
        // A failing lookup becomes null, which inspectLinkProperties maps to the same fallback.
        val linkProperties = runCatching { connectivity.getLinkProperties(network) }.getOrNull()
        return inspectLinkProperties(linkProperties)
    }

    fun inspectLinkProperties(properties: LinkProperties?): NetworkIpCapabilities {
        if (properties == null) {
            return NetworkIpCapabilities(hasIPv4 = true, hasPublicIPv6 = false)
        }
        val addrs = properties.linkAddresses.mapNotNull { it.address }
        val routes = properties.routes
        return evaluateCapabilities(
            addrs = addrs,
            hasRoutes = routes.isNotEmpty(),
            hasIPv6DefaultRoute = routes.any {
                // The address family of a default route's destination tells an IPv6 default route
                // from an IPv4 one.
                it.isDefaultRoute && it.destination?.address is Inet6Address
            }
        )
    }

    internal fun isPublicIPv6Address(addr: InetAddress): Boolean {
        if (addr !is Inet6Address) return false
        if (addr.isLoopbackAddress ||
            addr.isLinkLocalAddress ||
            addr.isSiteLocalAddress ||
            addr.isMulticastAddress
        ) {
            return false
        }

        val bytes = addr.address
        if (bytes.size != 16) return false

        // For example, a first byte of 0xFD masks to 0xFC and is rejected as unique local. A first
        // byte of 0x2A masks to 0x20 with 0xE0 and is accepted as global unicast.
        val first = bytes[0].toInt() and 0xFF
        // Exclude unique local fc00::/7, accept only global unicast 2000::/3
        if (first and 0xFE == 0xFC) return false
        return first and 0xE0 == 0x20
    }

    internal fun isUsableIPv4Address(addr: InetAddress): Boolean {
        return addr is Inet4Address &&
            !addr.isLoopbackAddress &&
            !addr.isLinkLocalAddress &&
            !addr.isMulticastAddress &&
            !addr.isAnyLocalAddress
    }

    internal fun normalizeIPv6Prefix64(addr: Inet6Address): String {
        val bytes = addr.address.copyOf()
        // Zeroing bytes 8 to 15 keeps only the first 64 bits, the network prefix.
        for (i in 8 until 16) {
            bytes[i] = 0
        }
        return "${InetAddress.getByAddress(bytes).hostAddress}/64"
    }

    fun syncToCore(properties: LinkProperties? = null): NetworkIpCapabilities {
        // Given properties take precedence; null falls back to the default physical network
        // lookup.
        val capabilities = properties?.let { inspectLinkProperties(it) }
            ?: inspectDefaultPhysicalNetwork()
        // A failure in the native call is ignored, and the computed capabilities are still
        // returned.
        runCatching {
            Libcore.setDirectNetworkIPv6Available(capabilities.hasPublicIPv6)
        }
        return capabilities
    }

}
