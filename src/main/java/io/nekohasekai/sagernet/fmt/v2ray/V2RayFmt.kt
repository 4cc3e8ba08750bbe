/*
 * VMess links (vmess:// base64 of the v2rayN JSON) and VLESS and Trojan links (standard URL form
 * with the transport and TLS options as query parameters).
 */
package io.nekohasekai.sagernet.fmt.v2ray

import io.nekohasekai.sagernet.fmt.ShareLink
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import org.json.JSONObject

/**
 * Everything after "://" is taken as base64 of the JSON. A decode failure (null) or JSON that does
 * not parse throws, so the link fails as a whole. The same happens when "port" is missing or not a
 * number, because toInt throws on it.
 */
fun parseVMessJson(link: String): VMessBean {
    val json = JSONObject(ShareLink.decodeBase64(link.substringAfter("://")) ?: error("invalid vmess link"))
    return VMessBean().apply {
        name = json.optString("ps")
        serverAddress = json.optString("add")
        // optString returns the string form of a numeric value, so both "port":"443" and
        // "port":443 give 443.
        serverPort = json.optString("port").toInt()
        uuid = json.optString("id")
        // A missing or non-numeric "aid" gives 0, so the bean stays VMess; only an "aid" of "-1"
        // would make isVLESS true.
        alterId = json.optString("aid").toIntOrNull() ?: 0
        encryption = json.optString("scy")
        type = json.optString("net")
        host = json.optString("host")
        path = json.optString("path")
        // toVMessLink writes "no TLS" as an empty "tls", so an empty or absent value maps back to
        // "none".
        security = json.optString("tls").ifEmpty { "none" }
        sni = json.optString("sni")
        alpn = json.optString("alpn")
        utlsFingerprint = json.optString("fp")
        // This runs after the fields are read, so blanks get their defaults. An empty "net"
        // becomes "tcp", and an empty "scy" becomes "auto" because alterId is not -1. Fields the
        // JSON never carries, such as allowInsecure and the REALITY keys, are filled here.
        initializeDefaultValues()
    }
}

/**
 * The v2rayN JSON has no keys for allowInsecure, REALITY or xhttpMode, so those settings are not
 * exported.
 */
fun VMessBean.toVMessLink(): String {
    val json = JSONObject()
        .put("v", "2")
        .put("ps", name)
        .put("add", serverAddress)
        .put("port", serverPort.toString())
        .put("id", uuid)
        .put("aid", alterId.toString())
        .put("scy", encryption)
        .put("net", type)
        .put("host", host)
        .put("path", path)
        .put("tls", if (security == "none") "" else security)
        .put("sni", sni)
        .put("alpn", alpn)
        .put("fp", utlsFingerprint)
    return "vmess://" + ShareLink.encodeBase64(json.toString())
}

/**
 * Reads the transport and security parameters that VLESS and Trojan links share.
 */
fun StandardV2RayBean.parseStandardParams(link: ShareLink) {
    serverAddress = link.host
    serverPort = link.port
    name = link.name
    type = link.param("type").ifEmpty { "tcp" }
    host = link.param("host")
    // gRPC keeps its service name in the bean's path field, but the link names it serviceName.
    // standardParams reverses this.
    path = if (type == "grpc") link.param("serviceName") else link.param("path")
    // This is read straight from the map, so it stays null when the link has no mode.
    // standardParams then writes no mode.
    xhttpMode = link.params["mode"]
    // Without a security parameter, the bean keeps what its caller set. That is "tls" for Trojan,
    // or null for VLESS, which initializeDefaultValues turns into "none".
    security = link.param("security").ifEmpty { security }
    sni = link.param("sni")
    alpn = link.param("alpn")
    utlsFingerprint = link.param("fp")
    // Only "1" or "true" turns the option on; any other value, such as "yes", turns it off.
    allowInsecure = link.param("allowInsecure") == "1" || link.param("allowInsecure") == "true"
    realityPubKey = link.param("pbk")
    realityShortId = link.param("sid")
}

fun StandardV2RayBean.standardParams(link: ShareLink) {
    link.params["type"] = type
    if (type == "grpc") link.params["serviceName"] = path else link.params["path"] = path
    link.params["host"] = host
    if (!xhttpMode.isNullOrEmpty()) link.params["mode"] = xhttpMode
    link.params["security"] = security
    link.params["sni"] = sni
    link.params["alpn"] = alpn
    link.params["fp"] = utlsFingerprint
    // The option is written only when it is on, as "1", which parseStandardParams reads back as
    // true.
    if (allowInsecure) link.params["allowInsecure"] = "1"
    link.params["pbk"] = realityPubKey
    link.params["sid"] = realityShortId
}

fun parseVLESS(text: String): VMessBean {
    val link = ShareLink.parse(text)
    return VMessBean().apply {
        // alterId must be -1 before initializeDefaultValues, so that isVLESS holds and defaults
        // follow VLESS.
        alterId = -1
        uuid = link.username
        encryption = link.param("encryption").ifEmpty { "none" }
        flow = link.param("flow")
        parseStandardParams(link)
        initializeDefaultValues()
    }
}

fun VMessBean.toVLESSLink(compact: Boolean): String {
    // The UUID goes in the user part of the URL, which parseVLESS reads back as link.username.
    val link = ShareLink("vless", username = uuid, host = serverAddress, port = serverPort, name = name)
    link.params["encryption"] = encryption
    link.params["flow"] = flow
    standardParams(link)
    return link.toString(compact)
}

fun parseTrojan(text: String): TrojanBean {
    val link = ShareLink.parse(text)
    return TrojanBean().apply {
        password = link.username
        // This is set before parseStandardParams, so a link with no security parameter keeps TLS,
        // while "security=none" overrides it.
        security = "tls"
        parseStandardParams(link)
        initializeDefaultValues()
    }
}

fun TrojanBean.toTrojanLink(compact: Boolean): String {
    // The password is the URL's user part; Trojan links carry no encryption or flow parameters.
    val link = ShareLink("trojan", username = password, host = serverAddress, port = serverPort, name = name)
    standardParams(link)
    return link.toString(compact)
}
