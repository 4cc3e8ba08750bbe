/*
 * The parts of a share link "scheme://user:password@host:port/path?k=v&...#name", read and written
 * with percent-encoding ('+' stays a plus, not a space). IPv6 hosts are written in brackets.
 * compact leaves out empty query parameters.
 */
package io.nekohasekai.sagernet.fmt

import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder

class ShareLink(
    var scheme: String,
    var username: String = "",
    var password: String? = null,
    var host: String = "",
    var port: Int = 0,
    var path: String = "",
    val params: LinkedHashMap<String, String> = LinkedHashMap(),
    var name: String = "",
) {

    fun param(key: String) = params[key].orEmpty()

    fun toString(compact: Boolean): String {
        val builder = StringBuilder(scheme).append("://")
        if (username.isNotEmpty() || password != null) {
            builder.append(username.urlEncode())
            password?.let { builder.append(':').append(it.urlEncode()) }
            builder.append('@')
        }
        builder.append(if (host.contains(':')) "[$host]" else host).append(':').append(port)
        builder.append(path)
        val query = params.filter { !compact || it.value.isNotEmpty() }
        if (query.isNotEmpty()) {
            if (path.isEmpty()) builder.append('/')
            builder.append('?').append(query.entries.joinToString("&") { "${it.key.urlEncode()}=${it.value.urlEncode()}" })
        }
        if (name.isNotEmpty()) builder.append('#').append(name.urlEncode())
        return builder.toString()
    }

    override fun toString() = toString(false)

    companion object {

        fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

        fun String.urlDecode(): String = runCatching { URLDecoder.decode(replace("+", "%2B"), "UTF-8") }.getOrDefault(this)

        /**
         * Decodes standard or URL-safe base64, padded or not; null when the text is not base64.
         */
        fun decodeBase64(text: String): String? {
            val clean = text.trim().replace('-', '+').replace('_', '/').filterNot { it.isWhitespace() }
            if (clean.isEmpty() || !clean.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }) return null
            return runCatching { String(Base64.decode(clean, Base64.DEFAULT)) }.getOrNull()
        }

        fun encodeBase64(text: String, urlSafe: Boolean = false): String = Base64.encodeToString(
            text.toByteArray(), if (urlSafe) Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING else Base64.NO_WRAP,
        )

        fun parse(link: String): ShareLink {
            val scheme = link.substringBefore("://")
            require(scheme != link && scheme.isNotEmpty()) { "not a link: $link" }
            var rest = link.substring(scheme.length + 3)
            val name = rest.substringAfter('#', "").urlDecode()
            rest = rest.substringBefore('#')
            val query = rest.substringAfter('?', "")
            rest = rest.substringBefore('?')
            val slash = rest.indexOf('/', rest.lastIndexOf('@') + 1)
            val path = if (slash >= 0) rest.substring(slash) else ""
            val authority = if (slash >= 0) rest.substring(0, slash) else rest
            val userInfo = authority.substringBeforeLast('@', "")
            val hostPort = authority.substringAfterLast('@')
            val host: String
            val port: String
            if (hostPort.startsWith("[")) {
                host = hostPort.substring(1).substringBefore(']')
                port = hostPort.substringAfter("]:", "")
            } else {
                host = hostPort.substringBeforeLast(':')
                port = hostPort.substringAfterLast(':', "")
            }
            require(host.isNotEmpty() && port.toIntOrNull() in 1..65535) { "not a link: $link" }
            val params = LinkedHashMap<String, String>()
            query.split('&').filter { it.isNotEmpty() }.forEach {
                params[it.substringBefore('=').urlDecode()] = it.substringAfter('=', "").urlDecode()
            }
            return ShareLink(
                scheme = scheme.lowercase(),
                username = userInfo.substringBefore(':').urlDecode(),
                password = if (userInfo.contains(':')) userInfo.substringAfter(':').urlDecode() else null,
                host = host,
                port = port.toInt(),
                path = path,
                params = params,
                name = name,
            )
        }
    }
}
