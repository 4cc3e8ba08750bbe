/*
 * Hysteria links: hysteria2:// (or hy2://) auth@host:port/?sni=&insecure=1&obfs=salamander
 * &obfs-password=#name for version 2, and hysteria://host:port?auth=&peer=&insecure=&upmbps=
 * &downmbps=&alpn=&obfsParam=#name for version 1.
 */
package io.nekohasekai.sagernet.fmt.hysteria

import io.nekohasekai.sagernet.fmt.ShareLink

fun parseHysteria(text: String): HysteriaBean {
    val link = ShareLink.parse(text)
    return HysteriaBean().apply {
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        allowInsecure = link.param("insecure") == "1" || link.param("insecure") == "true"
        alpn = link.param("alpn")
        if (link.scheme == "hysteria") {
            protocolVersion = 1
            authPayload = link.param("auth")
            sni = link.param("peer")
            obfuscation = link.param("obfsParam")
            uploadMbps = link.param("upmbps").toIntOrNull() ?: 0
            downloadMbps = link.param("downmbps").toIntOrNull() ?: 0
        } else {
            protocolVersion = 2
            authPayload = if (link.password != null) "${link.username}:${link.password}" else link.username
            sni = link.param("sni")
            obfuscation = link.param("obfs-password")
        }
        initializeDefaultValues()
    }
}

fun HysteriaBean.toUri(compact: Boolean): String {
    val link: ShareLink
    if (protocolVersion == 1) {
        link = ShareLink("hysteria", host = serverAddress, port = serverPort, name = name)
        link.params["auth"] = authPayload
        link.params["peer"] = sni
        link.params["obfsParam"] = obfuscation
        link.params["upmbps"] = uploadMbps.toString()
        link.params["downmbps"] = downloadMbps.toString()
    } else {
        link = ShareLink("hysteria2", username = authPayload, host = serverAddress, port = serverPort, name = name)
        link.params["sni"] = sni
        if (obfuscation.isNotEmpty()) {
            link.params["obfs"] = "salamander"
            link.params["obfs-password"] = obfuscation
        }
    }
    link.params["alpn"] = alpn
    if (allowInsecure) link.params["insecure"] = "1"
    return link.toString(compact)
}
