/*
 * Fills in subscription details for a group row when the subscription reports no traffic and no
 * expiry, by reading expiry, remaining-traffic and used-traffic labels out of the proxies' display
 * names. The results go to renderSubscriptionInfo on the main dispatcher, but only if the holder
 * still shows the same group.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

internal suspend fun GroupFragment.GroupHolder.bind7(
    group: ProxyGroup,
    pre: Long,
    use: Long,
    total: Long,
    last: Long
) {
    val proxyCount = SagerDatabase.proxyDao.countByGroup(group.id)
    var displayPre = pre
    var resetTimeStr: String? = null
    var trafficStr: String? = null

    // No subscription info available: try to read expiry and traffic from the node names
    if (use == 0L && total == 0L && pre <= 0L && proxyCount > 0) {
        val dateRegex =
            Pattern.compile(
                ".*(?:套餐到期|到期时间|过期时间|到期)[：:]\\s*([0-9]{4}[-/][0-9]{2}[-/][0-9]{2})",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            )
        val trafficRegex =
            Pattern.compile(
                ".*(?:剩余流量|可用流量|剩余)[：:]\\s*([0-9.]+\\s*[KMGT]?B|无限|不限|不限量)",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            )
        val usedRegex = Pattern.compile(
            ".*(?:已用流量|已用|已使用)[：:]\\s*([0-9.]+\\s*[KMGT]?B)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )

        val proxies = SagerDatabase.proxyDao.getByGroup(group.id)
        for (proxy in proxies) {
            val name = proxy.displayName()

            // Each value comes from the first name that yields it; once a value is set, the
            // remaining proxies skip that pattern.
            if (displayPre <= 0L) {
                val dateMatcher = dateRegex.matcher(name)
                if (dateMatcher.find()) {
                    // Slashes become dashes so one yyyy-MM-dd format reads both separators; a
                    // parse failure is swallowed and leaves displayPre as it was.
                    val dateStr = dateMatcher.group(1).replace('/', '-')
                    try {
                        val simpleDateFormat =
                            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        displayPre = simpleDateFormat.parse(dateStr)?.time ?: 0L
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            }

            // The captured value is either a size with an optional K/M/G/T unit or one of the
            // unlimited labels, trimmed of spaces.
            if (trafficStr == null) {
                val trafficMatcher = trafficRegex.matcher(name)
                if (trafficMatcher.find()) {
                    trafficStr = trafficMatcher.group(1).trim()
                }
            }

            if (resetTimeStr == null) {
                val usedMatcher = usedRegex.matcher(name)
                if (usedMatcher.find()) {
                    // The used-traffic amount is stored in resetTimeStr and passed as the last
                    // renderSubscriptionInfo argument.
                    resetTimeStr = usedMatcher.group(1).trim()
                }
            }
        }
    }

    // Nothing is rendered unless the scan found at least one value; otherwise the row is left as
    // it is.
    if (displayPre != pre || trafficStr != null || resetTimeStr != null) {
        onMainDispatcher {
            // The holder may have been bound to another group while this call was suspended, so
            // results for a stale group are dropped.
            if (proxyGroup.id == group.id) {
                renderSubscriptionInfo(displayPre, use, total, last, trafficStr, resetTimeStr)
            }
        }
    }
}
