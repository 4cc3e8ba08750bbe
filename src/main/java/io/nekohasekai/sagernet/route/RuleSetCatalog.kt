/*
 * Keeps an ordered, de-duplicated map of rule-set names to download URLs parsed from srslist.h
 * text, and turns rule entries into (URL, isIp, tag) triples for sing-box. The companion caches
 * one catalog behind a lock: current() loads it from filesDir or the bundled asset,
 * refreshCatalog() downloads and stores a new list and swaps the cache, and invalidate() forces a
 * reload. refreshUsedRuleSets() reads every stored rule, resolves each remote entry through
 * resolveEntry(), and downloads it into an srs directory, trying mirrors and, while the service
 * runs, the proxy before a direct connection. Local files are located through localRuleSetDirs().
 */
package io.nekohasekai.sagernet.route

import android.content.Context
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import libcore.Libcore
import moe.landaro.nb4a.utils.Util
import moe.landaro.nb4a.utils.listByLineOrComma
import java.io.File
import java.util.regex.Pattern

/**
 * In-memory copy of the `srslist.h` rule-set map.
 * Format: `{ "tag/name", "url" },`
 *
 * The bundled assets/routeprofiles/srslist.h is used as a fallback; updates are downloaded
 * through [refreshCatalog] and stored in filesDir.
 */
class RuleSetCatalog(list: List<Pair<String, String>>) {

    // tag -> url, original order
    private val map: LinkedHashMap<String, String> = LinkedHashMap<String, String>().also { m ->
        list.forEach { (tag, url) ->
            if (!m.containsKey(tag)) m[tag] = url
        }
    }

    /**
     * Snapshot of the keys taken at construction; the map is never modified afterwards, so it
     * stays in step with the map.
     */
    private val nameList: List<String> = ArrayList(map.keys)

    /**
     * Zero when the text held no parsable entry, which callers treat as a failed load.
     */
    val size: Int get() = map.size

    /** All names in original order. */
    fun names(): List<String> = nameList

    /** Search by name; empty query returns the first [limit]; exact matches first, then prefix, then substring matches. */
    fun search(query: String, limit: Int): List<Pair<String, String>> {
        // A limit of zero or less always yields an empty list, even for an empty query.
        if (limit <= 0) return emptyList()
        val q = query.trim()
        if (q.isEmpty()) return map.entries.take(limit).map { it.key to it.value }
        // Lets a query written with colons match names stored with dashes, and the reverse case
        // also matches because both spellings are tried.
        val qAlt = q.replace(':', '-')
        val exact = ArrayList<Pair<String, String>>()
        val prefix = ArrayList<Pair<String, String>>()
        val substr = ArrayList<Pair<String, String>>()
        for ((name, url) in map) {
            when {
                // Exact matching is case-sensitive, while the prefix and substring branches ignore
                // case; each name lands in at most one bucket.
                name == q || name == qAlt -> exact.add(name to url)
                name.startsWith(q, ignoreCase = true) || name.startsWith(qAlt, ignoreCase = true) ->
                    prefix.add(name to url)
                name.contains(q, ignoreCase = true) || name.contains(qAlt, ignoreCase = true) ->
                    substr.add(name to url)
            }
        }
        // Example: query "geosite:cn" puts "geosite-cn" first through qAlt, "geosite-cn2" next as
        // a prefix hit, and a name containing "geosite-cn" later in the middle as a substring hit,
        // then cuts the combined list to limit.
        return (exact + prefix + substr).take(limit)
    }

    /** Look up url by long name (supports `:` / `-` aliases); return null if not present. */
    fun urlOf(name: String): String? {
        val n = name.trim()
        // Example: "geoip:cn" is looked up as written first, then as "geoip-cn"; a dash-written
        // name is never converted to colons.
        return map[n] ?: map[n.replace(':', '-')]
    }

    companion object {
        const val SRS_LIST = "srslist.h"
        private const val DIR: String = "routeprofiles"
        private const val SRS_LIST_URL =
            "https://rulesets.example/routeprofiles/rule-set/srslist.h"

        /**
         * Captures the tag in group 1 and the URL in group 2 from entries shaped like { "a", "b"
         * }; anything else in the text is skipped.
         */
        private val ENTRY = Pattern.compile("\\{\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]+)\"\\s*\\}")

        /**
         * Read without the lock on the fast path in current(); writes happen under the companion's
         * monitor.
         */
        @Volatile
        private var cached: RuleSetCatalog? = null

        
        /**
         * Reads the packaged asset first; if that fails or is empty, tries source-tree paths
         * relative to the process working directory, and returns null when none is a readable
         * file.
         */
        private fun readBundledAsset(): String? {
            return runCatching {
                SagerNet.application.assets.open("$DIR/$SRS_LIST")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(
                        File("src/main/assets/$DIR/$SRS_LIST"),
                        File("app/src/main/assets/$DIR/$SRS_LIST"),
                        File("../app/src/main/assets/$DIR/$SRS_LIST"),
                    ).firstOrNull { it.isFile }
                    ?.let { runCatching { it.readText() }.getOrNull() }
        }

        /**
         * Compares canonical paths so ".." segments and links are resolved; the directory itself
         * does not count as inside it, and any IO error yields false.
         */
        private fun isWithinDir(dir: File, file: File): Boolean = runCatching {
            val base = dir.canonicalFile.toPath()
            val target = file.canonicalFile.toPath()
            target != base && target.startsWith(base)
        }.getOrDefault(false)

        /**
         * Returns null instead of throwing if the application or its filesDir cannot be reached.
         */
        private fun srsListFile(): File? = runCatching {
            File(File(SagerNet.application.filesDir, DIR), SRS_LIST)
        }.getOrNull()

        /** Current catalog; reads from filesDir first and falls back to bundled asset. */
        fun current(): RuleSetCatalog {
            // Double-checked: the second check inside the lock stops two threads from both parsing
            // the list.
            cached?.let { return it }
            synchronized(this) {
                cached?.let { return it }
                // A stored list takes priority; an unreadable stored file falls through to the
                // asset, and an empty string is parsed when neither exists.
                val text = srsListFile()?.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
                    ?: readBundledAsset()
                    ?: ""
                var catalog = parseSrsList(text)
                // Covers a stored file that exists but parses to no entries, so a bad download
                // cannot leave an empty catalog while the asset is usable.
                if (catalog.size <= 0) {
                    // An empty or unparsable list falls back to the bundled copy.
                    catalog = parseSrsList(readBundledAsset() ?: "")
                }
                cached = catalog
                return catalog
            }
        }

        /**
         * Local ruleset files are searched by file name in the given directories.
         * Input may be a full path, `local:` prefix, or base name.
         */
        fun findLocalRuleSetFile(input: String, dirs: List<File>): File? {
            // Accepts "local:" with spaces around the name; a blank remainder finds nothing.
            val raw = input.trim().removePrefix("local:").trim()
            if (raw.isEmpty()) return null
            val fullPath = File(raw)
            // An absolute path is only checked as is and never searched for in dirs; dirs are
            // tried in order and the first existing file wins.
            if (fullPath.isAbsolute) return fullPath.takeIf { it.isFile }
            return dirs.firstNotNullOfOrNull { File(it, raw).takeIf { file -> file.isFile } }
        }

        fun findLocalRuleSetFile(input: String, context: Context = SagerNet.application): File? {
            return findLocalRuleSetFile(input, localRuleSetDirs(context))
        }

        /** Resolve local input to a path; return fallback even when the file is missing. */
        fun resolveLocalRuleSetFile(input: String, dirs: List<File>): File {
            // Stripping here keeps the fallback path free of the prefix; findLocalRuleSetFile
            // strips again harmlessly.
            val raw = input.trim().removePrefix("local:").trim()
            findLocalRuleSetFile(raw, dirs)?.let { return it }
            val fullPath = File(raw)
            // With no directories, a relative name is returned relative to the working directory.
            if (fullPath.isAbsolute || dirs.isEmpty()) return fullPath
            return File(dirs.first(), raw)
        }

        fun resolveLocalRuleSetFile(input: String, context: Context = SagerNet.application): File {
            return resolveLocalRuleSetFile(input, localRuleSetDirs(context))
        }

        /** Directories searched in order; external and internal rulesets paths are accepted. */
        fun localRuleSetDirs(context: Context = SagerNet.application): List<File> {
            // When external storage is unavailable the first entry becomes filesDir/rulesets and
            // the other two both become filesDir.
            val candidates = listOf(
                File(context.getExternalFilesDir("rulesets") ?: context.filesDir, "rulesets"),
                context.getExternalFilesDir(null) ?: context.filesDir,
                context.filesDir,
            )
            val seen = HashSet<String>()
            val out = ArrayList<File>()
            for (dir in candidates) {
                // Duplicates are dropped by canonical path, keeping the first occurrence, so the
                // no-external-storage case yields two directories.
                val path = runCatching { dir.canonicalPath }.getOrElse { dir.absolutePath }
                if (seen.add(path)) out.add(dir)
            }
            return out
        }

        fun localRuleSetTag(input: String): String {
            val raw = input.trim().removePrefix("local:").trim()
            val f = File(raw)
            // Drops the last extension; example: "/x/my.rules.srs" gives "my.rules" and then
            // "local-my_rules".
            var name = f.name
            val dot = name.lastIndexOf(".")
            if (dot != -1) name = name.substring(0, dot)
            // A name that is only an extension, such as ".srs", would become empty, so the full
            // file name is kept and gives "local-_srs".
            if (name.isEmpty()) name = f.name
            return "local-" + Pattern.compile("[^a-zA-Z0-9_-]").matcher(name).replaceAll("_")
        }

        /**
         * The next current() call reloads from disk; a catalog already handed out stays usable.
         */
        fun invalidate() {
            synchronized(this) { cached = null }
        }

        /** Parses srslist.h text. */
        fun parseSrsList(text: String): RuleSetCatalog {
            val m = ENTRY.matcher(text)
            val items = ArrayList<Pair<String, String>>()
            // Entries keep their file order; a repeated tag keeps only its first URL because the
            // constructor skips existing keys.
            while (m.find()) items.add(m.group(1) to m.group(2))
            return RuleSetCatalog(items)
        }

        /**
         * Download the latest srslist.h and update the catalog.
         * Prefer the raw URL, then fall back to the same mirror links used by [refreshUsedRuleSets].
         * Writes to a temp file first and renames it over the stored list.
         * Returns null on success or an error summary on failure.
         */
        fun refreshCatalog(): String? {
            // distinct() removes duplicates if a mirror link equals the raw URL or another mirror.
            val urls = listOf(
                SRS_LIST_URL,
                RuleSets.mirrorLink(SRS_LIST_URL, 1),
                RuleSets.mirrorLink(SRS_LIST_URL, 4),
                RuleSets.mirrorLink(SRS_LIST_URL, 2),
            ).distinct()
            var lastErr = "Unable to download srslist.h"
            for (url in urls) {
                // While the service is started each URL is tried through the proxy and then
                // directly; otherwise only a direct attempt is made.
                for (useProxy in listOf(DataStore.serviceState.started, false).distinct()) {
                    val client = Libcore.newHttpClient().apply {
                        modernTLS()
                        keepAlive()
                        if (useProxy) tryProxyOutbound(this)
                    }
                    try {
                        val resp = client.newRequest().apply { setURL(url) }.execute()
                        val body = Util.getStringBox(resp.contentString)
                        val catalog = parseSrsList(body)
                        // A response without parsable entries moves to the next attempt and leaves
                        // lastErr unchanged; the finally block still closes the client.
                        if (catalog.size <= 0) continue
                        // Returns at once without trying further URLs, since no later attempt
                        // could store the file either.
                        val file = srsListFile() ?: return "Unable to determine storage directory"
                        file.parentFile?.mkdirs()
                        // The temp file sits in the same directory so the rename stays on one
                        // filesystem; if the rename fails the body is written straight to the
                        // target.
                        val tmp = File(file.parentFile, file.name + ".tmp")
                        tmp.writeText(body)
                        if (!tmp.renameTo(file)) {
                            file.writeText(body)
                            tmp.delete()
                        }
                        // Publishes the parsed catalog under the same lock current() uses, so
                        // readers see the new list without rereading the file.
                        synchronized(this@Companion) { cached = catalog }
                        return null
                    } catch (e: Exception) {
                        lastErr = e.readableMessage
                    } finally {
                        client.close()
                    }
                }
            }
            // Only the message of the last exception is reported, or the default text when every
            // attempt threw nothing.
            return lastErr
        }

        /**
         * Collect the rule-sets used by the rules, download them (trying mirrors, with and without proxy),
         * and store them as srs/<tag>.srs.
         * Calls onProgress(done, total, name). Returns (successful entries, failure summaries).
         */
        fun refreshUsedRuleSets(
            onProgress: ((done: Int, total: Int, name: String) -> Unit)? = null,
        ): Pair<Int, List<String>> {
            // Entries are collected in a set so a rule-set shared by several rules is downloaded
            // once, in first-seen order.
            val rules = SagerDatabase.rulesDao.allRules()
            val entries = LinkedHashSet<String>()
            for (rule in rules) {
                // rule-sets themselves
                listByLineOrComma(rule.ruleset).forEach { raw ->
                    val v = raw.trim(); if (v.isNotEmpty() && !v.startsWith("local:") && findLocalRuleSetFile(v) == null) entries.add(v)
                }
                // geosite: / geoip: entries in domains / ip
                listByLineOrComma(rule.domains).filter {
                    it.startsWith("geosite:") || it.startsWith("geosite-")
                }.forEach { entries.add(it.trim()) }
                for (host in listByLineOrComma(rule.ip)) {
                    // geoip:private in either spelling is never collected for download.
                    if ((host.startsWith("geoip:") || host.startsWith("geoip-")) && host != "geoip:private" && host != "geoip-private") {
                        entries.add(host.trim())
                    }
                }
            }
            // No work and no directory creation when no rule references a remote rule-set.
            if (entries.isEmpty()) return 0 to emptyList()
            // Downloads go to <files>/srs; the external files dir is preferred, the internal one otherwise.
            val dir = SagerNet.application.getExternalFilesDir(null)
                ?: SagerNet.application.filesDir
            val dst = File(dir, "srs").apply { mkdirs() }
            var ok = 0
            val failures = ArrayList<String>()
            val ordered = entries.toList()
            ordered.forEachIndexed { idx, entry ->
                val short = RuleSets.shortName(entry)
                // Progress is reported before resolving, with a 1-based index, so the count
                // advances even for entries that fail.
                onProgress?.invoke(idx + 1, ordered.size, short)
                val resolved = try {
                    resolveEntry(entry)
                } catch (e: Exception) {
                    failures.add("$short: ${e.readableMessage}"); return@forEachIndexed
                }
                val (url0, _, tag0) = resolved
                // Store the .srs under the sanitized tag and under the `-` spelling of the tag.
                val safe = Pattern.compile("[:/\\\\?&=]").matcher(tag0).replaceAll("_")
                val altTag = tag0.replace(':', '-')
                val target = File(dst, "$safe.srs")
                // If the dash spelling would resolve outside dst, it falls back to target, and the
                // equal canonical paths then skip the extra copy.
                val targetAlt = File(dst, "$altTag.srs").takeIf { isWithinDir(dst, it) } ?: target
                // Downloads land in a temp file so a failed or empty transfer never replaces an
                // existing rule-set.
                val partial = File(dst, "$safe.srs.tmp")
                val candidates = listOf(
                    url0,
                    RuleSets.mirrorLink(url0, 1),
                    RuleSets.mirrorLink(url0, 4),
                    RuleSets.mirrorLink(url0, 2),
                ).distinct()
                var ok1 = false
                var lastErr = "Download failed"
                // The label lets a success leave both the URL and proxy loops at once.
                outer@ for (url in candidates) {
                    for (useProxy in listOf(DataStore.serviceState.started, false).distinct()) {
                        val client = Libcore.newHttpClient().apply {
                            modernTLS(); keepAlive()
                            if (useProxy) tryProxyOutbound(this)
                        }
                        try {
                            client.newRequest().apply { setURL(url) }.execute().writeTo(partial.canonicalPath)
                            // A zero-length file counts as failure and the next candidate or
                            // connection mode is tried.
                            if (partial.isFile && partial.length() > 0) {
                                // Apply the final filename only after a non-empty download.
                                if (!partial.renameTo(target)) {
                                    partial.copyTo(target); partial.delete()
                                }
                                if (targetAlt.canonicalPath != target.canonicalPath) target.copyTo(targetAlt)
                                ok1 = true; break@outer
                            }
                        } catch (e: Exception) {
                            lastErr = e.readableMessage
                        } finally {
                            client.close()
                        }
                    }
                }
                // The temp file is removed only after every candidate failed; each failure is
                // reported as "short name: last error".
                if (ok1) ok++ else { partial.delete(); failures.add("$short: $lastErr") }
            }
            return ok to failures
        }

        // ---- Translate key/url entries into sing-box references ----

        /**
         * Resolve one input into (download URL, isIp, tag).
         * - `local:name.srs` / `/abs/path.srs`: local file; URL is the absolute path.
         * - Long name hit: URL from the catalog (alias-normalized).
         * - Full URL: the cleaned URL.
         * - Fallback: `geoip`/`geosite` namespace → MetaCubeX raw URL; otherwise the input itself with a hashed tag.
         */
        fun resolveEntry(entry: String): Triple<String, Boolean, String> {
            // Order of checks: explicit local prefix, an existing local file, a catalog name, a
            // URL, the geoip/geosite namespaces, then the raw input.
            val v = entry.trim()
            if (v.startsWith("local:")) {
                val raw = v.removePrefix("local:").trim()
                // The local path is returned even when the file does not exist, using the first
                // search directory.
                val f = resolveLocalRuleSetFile(raw)
                // isIp is guessed from the name text alone; the "ip" test also covers "geoip".
                val isIp = raw.contains("geoip", ignoreCase = true) || raw.contains("ip", ignoreCase = true)
                return Triple(f.absolutePath, isIp, localRuleSetTag(raw))
            }
            findLocalRuleSetFile(v)?.let { f ->
                val isIp = f.name.contains("geoip", ignoreCase = true) || f.name.contains("ip", ignoreCase = true)
                return Triple(f.absolutePath, isIp, localRuleSetTag(f.name))
            }
            // May trigger the first load of the catalog from disk.
            val cat = current()
            cat.urlOf(v)?.let { url ->
                return Triple(url, RuleSets.isIpEntry(v, url), RuleSets.tagFor(v))
            }
            // Checked after the catalog, so a name present in the catalog always wins over
            // treating the input as a URL.
            if (RuleSets.isUrl(v)) {
                val url = RuleSets.cleanUrl(v)
                return Triple(url, RuleSets.isIpEntry(v, url), RuleSets.tagFor(v))
            }
            // Example: "geoip:cn" becomes tag "geoip-cn" and resolves to the fixed raw GitHub URL
            // under geo/geoip with file cn.srs.
            val tag = v.replace(':', '-')
            if (tag.startsWith("geoip-")) {
                val name = tag.removePrefix("geoip-")
                return Triple(
                    "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/sing/geo/geoip/$name.srs",
                    true, tag,
                )
            }
            if (tag.startsWith("geosite-")) {
                val name = tag.removePrefix("geosite-")
                return Triple(
                    "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/sing/geo/geosite/$name.srs",
                    false, tag,
                )
            }
            // The input is used as its own URL, with a tag derived from its string hash so the
            // same input always gets the same tag.
            return Triple(v, v.contains("ip", ignoreCase = true), "rs-${Math.abs(v.hashCode())}")
        }
    }
}
