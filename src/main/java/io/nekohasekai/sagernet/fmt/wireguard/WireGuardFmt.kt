/*
 * WireGuard links: wireguard:// (or wg://) privatekey@host:port?publickey=&presharedkey=
 * &address=&mtu=&reserved=#name, with the AmneziaWG settings jc, jmin, jmax, s1, s2 and h1..h4
 * as further parameters when set.
 */
package io.nekohasekai.sagernet.fmt.wireguard

import io.nekohasekai.sagernet.fmt.ShareLink

/**
 * The private key comes from the user part of the URL. Numbers that are absent or unreadable parse
 * to null, and initializeDefaultValues then replaces them: "mtu=abc" gives 1420, and a missing jc
 * gives 0.
 */
fun parseWireGuard(text: String): WireGuardBean {
    val link = ShareLink.parse(text)
    return WireGuardBean().apply {
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        privateKey = link.username
        peerPublicKey = link.param("publickey")
        peerPreSharedKey = link.param("presharedkey")
        localAddress = link.param("address").replace(',', '\n')
        mtu = link.param("mtu").toIntOrNull()
        reserved = link.param("reserved")
        jc = link.param("jc").toIntOrNull()
        jmin = link.param("jmin").toIntOrNull()
        jmax = link.param("jmax").toIntOrNull()
        s1 = link.param("s1").toIntOrNull()
        s2 = link.param("s2").toIntOrNull()
        h1 = link.param("h1").toLongOrNull()
        h2 = link.param("h2").toLongOrNull()
        h3 = link.param("h3").toLongOrNull()
        h4 = link.param("h4").toLongOrNull()
        initializeDefaultValues()
    }
}

fun WireGuardBean.toUri(compact: Boolean): String {
    val link = ShareLink("wireguard", username = privateKey, host = serverAddress, port = serverPort, name = name)
    link.params["publickey"] = peerPublicKey
    link.params["presharedkey"] = peerPreSharedKey
    // This reverses the parse, dropping blank lines so that stray newlines leave no empty entries.
    link.params["address"] = localAddress.lines().filter { it.isNotBlank() }.joinToString(",")
    link.params["mtu"] = mtu.toString()
    link.params["reserved"] = reserved
    // The AmneziaWG parameters are written only when at least one is non-zero. A plain WireGuard
    // link carries none of them, and on parsing their absence gives 0 again.
    if (isAwg()) {
        link.params["jc"] = jc.toString()
        link.params["jmin"] = jmin.toString()
        link.params["jmax"] = jmax.toString()
        link.params["s1"] = s1.toString()
        link.params["s2"] = s2.toString()
        link.params["h1"] = h1.toString()
        link.params["h2"] = h2.toString()
        link.params["h3"] = h3.toString()
        link.params["h4"] = h4.toString()
    }
    return link.toString(compact)
}
