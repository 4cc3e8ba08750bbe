/*
 * Shadowsocks SIP002 links: ss://base64url(method:password)@host:port/?plugin=...#name. The
 * legacy form ss://base64(method:password@host:port)#name and a percent-encoded
 * method:password user part are read as well.
 */
package io.nekohasekai.sagernet.fmt.shadowsocks

import io.nekohasekai.sagernet.fmt.ShareLink

/**
 * Cipher names as the core expects them: lower case, with the old chacha20 aliases mapped to
 * their IETF names.
 */
fun normalizeShadowsocksCipher(method: String): String {
    return when (val lower = method.trim().lowercase()) {
        "chacha20-poly1305" -> "chacha20-ietf-poly1305"
        "xchacha20-poly1305" -> "xchacha20-ietf-poly1305"
        else -> lower
    }
}

fun parseShadowsocks(text: String): ShadowsocksBean {
    var body = text.substringAfter("://")
    if (!body.substringBefore('#').contains('@')) {
        // Legacy form: the whole server part is base64.
        val decoded = ShareLink.decodeBase64(body.substringBefore('#')) ?: error("invalid ss link")
        body = decoded + (if (body.contains('#')) "#" + body.substringAfter('#') else "")
    }
    val link = ShareLink.parse("ss://$body")
    val userInfo = if (link.password != null) "${link.username}:${link.password}" else
        ShareLink.decodeBase64(link.username) ?: error("invalid ss user info")
    return ShadowsocksBean().apply {
        serverAddress = link.host
        serverPort = link.port
        name = link.name
        method = normalizeShadowsocksCipher(userInfo.substringBefore(':'))
        password = userInfo.substringAfter(':')
        plugin = link.param("plugin")
        initializeDefaultValues()
    }
}

fun ShadowsocksBean.toUri(compact: Boolean): String {
    val link = ShareLink("ss", username = ShareLink.encodeBase64("$method:$password", true), host = serverAddress, port = serverPort, name = name)
    link.params["plugin"] = plugin
    return link.toString(compact)
}
