/*
 * HTTP proxy links: http(s)://user:pass@host:port#name; https turns TLS on. Only a link with an
 * explicit port and no path is a proxy, so a web or subscription address is not taken for one.
 */
package io.nekohasekai.sagernet.fmt.http

import io.nekohasekai.sagernet.fmt.ShareLink

fun isHttpProxyLink(text: String): Boolean {
    val link = runCatching { ShareLink.parse(text) }.getOrNull() ?: return false
    return link.port > 0 && (link.path.isEmpty() || link.path == "/")
}

fun parseHttp(text: String): HttpBean {
    val link = ShareLink.parse(text)
    return HttpBean().apply {
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        username = link.username
        password = link.password.orEmpty()
        security = if (link.scheme == "https") "tls" else "none"
        sni = link.param("sni")
        initializeDefaultValues()
    }
}

fun HttpBean.toUri(compact: Boolean): String {
    val link = ShareLink(if (security == "tls") "https" else "http", username, password.takeIf { it.isNotEmpty() }, serverAddress, serverPort, name = name)
    if (security == "tls") link.params["sni"] = sni
    return link.toString(compact)
}
