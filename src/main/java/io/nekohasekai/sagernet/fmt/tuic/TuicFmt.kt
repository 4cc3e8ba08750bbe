/*
 * TUIC links: tuic://uuid:password@host:port?congestion_control=&udp_relay_mode=&alpn=&sni=
 * &allow_insecure=1#name.
 */
package io.nekohasekai.sagernet.fmt.tuic

import io.nekohasekai.sagernet.fmt.ShareLink

fun parseTuic(text: String): TuicBean {
    val link = ShareLink.parse(text)
    return TuicBean().apply {
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        uuid = link.username
        token = link.password.orEmpty()
        congestionController = link.param("congestion_control")
        udpRelayMode = link.param("udp_relay_mode")
        alpn = link.param("alpn")
        sni = link.param("sni")
        allowInsecure = link.param("allow_insecure") == "1" || link.param("allow_insecure") == "true"
        initializeDefaultValues()
    }
}

fun TuicBean.toUri(compact: Boolean): String {
    val link = ShareLink("tuic", uuid, token, serverAddress, serverPort, name = name)
    link.params["congestion_control"] = congestionController
    link.params["udp_relay_mode"] = udpRelayMode
    link.params["alpn"] = alpn
    link.params["sni"] = sni
    if (allowInsecure) link.params["allow_insecure"] = "1"
    return link.toString(compact)
}
