/*
 * Names, URLs and update interval of the rule sets rules refer to. A rule-set entry is a catalog
 * name ("geosite:cn" or "geosite-cn"), a URL or a local file; tagFor gives the tag the engine
 * config and the srs/<tag>.srs file share. mirrorLink rewrites a raw GitHub URL to a CDN mirror
 * (1, 2 and 4 name the mirrors; any other URL stays as it is). The auto-update interval is kept
 * as "Nm" or "Nh", "0" being off; lastUpdated and isUpdateDue tell when the used rule sets were
 * last fetched and whether the interval has passed since.
 */
package io.nekohasekai.sagernet.route

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import java.io.File

object RuleSets {

    private val GITHUB_RAW = Regex("^https://raw\\.githubusercontent\\.com/([^/]+)/([^/]+)/([^/]+)/(.+)$")
    private val INTERVAL = Regex("^(\\d+)\\s*([mh]?)$", RegexOption.IGNORE_CASE)

    fun isUrl(entry: String): Boolean {
        val v = entry.trim()
        return v.startsWith("http://", true) || v.startsWith("https://", true)
    }

    /** The URL without surrounding blanks and quotes, and without a fragment. */
    fun cleanUrl(url: String): String = url.trim().trim('"', '\'').substringBefore('#')

    fun mirrorLink(url: String, mirror: Int): String {
        val match = GITHUB_RAW.matchEntire(url) ?: return url
        val (owner, repo, branch, path) = match.destructured
        return when (mirror) {
            1 -> "https://cdn.jsdelivr.net/gh/$owner/$repo@$branch/$path"
            2 -> "https://fastly.jsdelivr.net/gh/$owner/$repo@$branch/$path"
            4 -> "https://testingcf.jsdelivr.net/gh/$owner/$repo@$branch/$path"
            else -> url
        }
    }

    /** The last path segment of a URL without its extension, else the entry itself. */
    fun shortName(entry: String): String {
        val v = entry.trim()
        if (!isUrl(v)) return v
        return cleanUrl(v).substringBefore('?').trimEnd('/').substringAfterLast('/').substringBeforeLast('.')
            .ifEmpty { v }
    }

    /** The engine tag of an entry: "geoip:cn" gives "geoip-cn", a URL its short name. */
    fun tagFor(entry: String): String {
        val name = if (isUrl(entry)) shortName(entry) else entry.trim()
        return name.replace(':', '-').replace(Regex("[^a-zA-Z0-9_!.-]"), "_")
    }

    /** Whether the rule set matches IPs rather than domains, by its name or URL. */
    fun isIpEntry(entry: String, url: String): Boolean {
        val v = entry.trim().lowercase()
        return v.startsWith("geoip") || url.lowercase().contains("/geoip/") || shortName(url).lowercase().startsWith("geoip")
    }

    /** The file a downloaded entry is kept in, null while it has not been downloaded. */
    fun localFile(context: Context, entry: String): File? {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "srs")
        val tag = runCatching { RuleSetCatalog.resolveEntry(entry).third }.getOrElse { tagFor(entry) }
        return listOf(tag.replace(Regex("[:/\\\\?&=]"), "_"), tag.replace(':', '-'))
            .map { File(dir, "$it.srs") }.firstOrNull { it.isFile }
    }

    /** "15" and "15m" give "15m", "2H" gives "2h", "" and "0" give "0"; anything else null. */
    fun normalizeUpdateInterval(value: String): String? {
        val v = value.trim()
        if (v.isEmpty()) return "0"
        val match = INTERVAL.matchEntire(v) ?: return null
        val number = match.groupValues[1].toLongOrNull() ?: return null
        if (number == 0L) return "0"
        return number.toString() + match.groupValues[2].lowercase().ifEmpty { "m" }
    }

    /** The interval in milliseconds, 0 when off or unreadable. */
    fun intervalMillis(value: String): Long {
        val v = normalizeUpdateInterval(value) ?: return 0L
        if (v == "0") return 0L
        val number = v.dropLast(1).toLong()
        return if (v.endsWith("h")) number * 3_600_000L else number * 60_000L
    }

    fun formatUpdateInterval(context: Context, value: String): CharSequence {
        val v = normalizeUpdateInterval(value) ?: "0"
        if (v == "0") return context.getString(R.string.rule_set_auto_update_off)
        val number = v.dropLast(1).toLong()
        return if (v.endsWith("h")) {
            context.getString(R.string.rule_set_auto_update_every_hours, number)
        } else {
            context.getString(R.string.rule_set_auto_update_every_minutes, number)
        }
    }

    /** Whether auto-update is on and its interval has passed since the last download. */
    fun isUpdateDue(now: Long = System.currentTimeMillis()): Boolean {
        val interval = intervalMillis(DataStore.rulesUpdateInterval)
        return interval > 0 && now - DataStore.rulesLastUpdated >= interval
    }

    /** Downloads the rule sets the rules use and marks them current when all arrived. */
    fun updateUsed(onProgress: ((Int, Int, String) -> Unit)? = null): Pair<Int, List<String>> {
        val result = RuleSetCatalog.refreshUsedRuleSets(onProgress)
        if (result.second.isEmpty()) DataStore.rulesLastUpdated = System.currentTimeMillis()
        return result
    }
}
