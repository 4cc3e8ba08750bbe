/*
 * Reads share links pasted or downloaded as text: one link a line (or separated by spaces), or
 * the whole list in base64. Lines that are no known link, or fail to parse, are skipped. Text that
 * is one http(s) URL which is no HTTP proxy link is a subscription: SubscriptionFoundException.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ShareLink
import io.nekohasekai.sagernet.fmt.http.isHttpProxyLink
import io.nekohasekai.sagernet.fmt.http.parseHttp
import io.nekohasekai.sagernet.fmt.hysteria.parseHysteria
import io.nekohasekai.sagernet.fmt.shadowsocks.parseShadowsocks
import io.nekohasekai.sagernet.fmt.socks.parseSOCKS
import io.nekohasekai.sagernet.fmt.tuic.parseTuic
import io.nekohasekai.sagernet.fmt.v2ray.parseTrojan
import io.nekohasekai.sagernet.fmt.v2ray.parseVLESS
import io.nekohasekai.sagernet.fmt.v2ray.parseVMessJson
import io.nekohasekai.sagernet.fmt.wireguard.parseWireGuard
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException

object RawUpdater {

    fun parseRaw(text: String): List<AbstractBean>? {
        val link = text.trim()
        if (link.startsWith("http://", true) || link.startsWith("https://", true)) {
            if (!link.contains(Regex("\\s")) && !isHttpProxyLink(link)) throw SubscriptionFoundException(link)
        }
        val beans = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.mapNotNull { parseLink(it) }
        if (beans.isNotEmpty()) return beans
        val decoded = ShareLink.decodeBase64(text) ?: return null
        return decoded.split(Regex("\\s+")).filter { it.isNotEmpty() }.mapNotNull { parseLink(it) }.ifEmpty { null }
    }

    private fun parseLink(link: String): AbstractBean? = runCatching {
        when (link.substringBefore("://").lowercase()) {
            "vmess" -> parseVMessJson(link)
            "vless" -> parseVLESS(link)
            "trojan" -> parseTrojan(link)
            "ss" -> parseShadowsocks(link)
            "socks", "socks4", "socks4a", "socks5" -> parseSOCKS(link)
            "http", "https" -> if (isHttpProxyLink(link)) parseHttp(link) else null
            "hysteria", "hysteria2", "hy2" -> parseHysteria(link)
            "tuic" -> parseTuic(link)
            "wireguard", "wg" -> parseWireGuard(link)
            else -> null
        }
    }.onFailure {
        Logs.w("parse link failed: $link", it)
    }.getOrNull()
}
