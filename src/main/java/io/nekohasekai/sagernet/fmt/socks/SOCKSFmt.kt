/*
 * SOCKS links: socks5://user:pass@host:port#name, also socks4:// and socks4a://, and socks:// with
 * the credentials in base64.
 */
package io.nekohasekai.sagernet.fmt.socks

import io.nekohasekai.sagernet.fmt.ShareLink

fun parseSOCKS(text: String): SOCKSBean {
    val link = ShareLink.parse(text)
    var username = link.username
    var password = link.password.orEmpty()
    if (link.password == null && username.isNotEmpty()) {
        ShareLink.decodeBase64(username)?.takeIf { it.contains(':') }?.let {
            username = it.substringBefore(':')
            password = it.substringAfter(':')
        }
    }
    return SOCKSBean().apply {
        protocol = when (link.scheme) {
            "socks4" -> SOCKSBean.PROTOCOL_SOCKS4
            "socks4a" -> SOCKSBean.PROTOCOL_SOCKS4A
            else -> SOCKSBean.PROTOCOL_SOCKS5
        }
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        this.username = username
        this.password = password
        initializeDefaultValues()
    }
}

fun SOCKSBean.toUri(compact: Boolean): String {
    val scheme = when (protocol) {
        SOCKSBean.PROTOCOL_SOCKS4 -> "socks4"
        SOCKSBean.PROTOCOL_SOCKS4A -> "socks4a"
        else -> "socks5"
    }
    return ShareLink(scheme, username, password.takeIf { it.isNotEmpty() }, serverAddress, serverPort, name = name).toString(compact)
}
