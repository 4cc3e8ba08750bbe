/*
 * Produces the card for the direct-exit slot and keeps the parsed detail as the card's info when
 * parsing succeeds.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.parseDirectIpDetailJson
import libcore.Libcore
import org.json.JSONObject

/**
 * Builds the direct exit card from the direct exit IP query, falling back to its error message.
 */
internal suspend fun IpLookupActivity.loadMyNetworkDirectDeferred(): IpLookupActivity.IpCardEntry {
    // A thrown query becomes an empty string, which then fails to parse and takes the message path
    // below.
    val raw = runCatching { Libcore.queryDirectExitIPJSON(6500) }.getOrDefault("")
    val parsed = LandingIpManager.parseDirectIpDetailJson(raw)
    return if (parsed != null) {
        IpLookupActivity.IpCardEntry(
            title = getString(R.string.toolbox_ip_lookup_direct_exit),
            ip = parsed.ip,
            info = parsed,
        )
    } else {
        // Reads the error field when raw is JSON. Empty or non-JSON text throws inside runCatching
        // and gives an empty message, and a blank message is replaced by the generic fetch-failed
        // text.
        val msg = runCatching { JSONObject(raw).optString("error") }.getOrDefault("")
        IpLookupActivity.IpCardEntry(
            title = getString(R.string.toolbox_ip_lookup_direct_exit),
            message = msg.ifBlank { getString(R.string.toolbox_ip_lookup_fetch_failed) },
        )
    }
}
