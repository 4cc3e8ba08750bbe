/*
 * Reads share links pasted or downloaded as text: one link a line (or separated by spaces), or
 * the whole list in base64. Lines that are no known link, or fail to parse, are skipped.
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

object RawUpdater {

    fun parseRaw(text: String): List<AbstractBean>? {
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
