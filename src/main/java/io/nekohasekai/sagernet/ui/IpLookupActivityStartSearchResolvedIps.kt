/*
 * Picks the addresses to look up: a valid IP literal is used as is, while anything else is
 * resolved and cut to the first six addresses.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.utils.ToolboxModels
import java.util.Collections

internal suspend fun IpLookupActivity.startSearchResolvedIps(normalized: String): List<String> {
    return if (ToolboxModels.isValidIpLiteral(normalized)) {
        Collections.singletonList(normalized)
    } else {
        resolveTargetIps(normalized).take(6)
    }
}
