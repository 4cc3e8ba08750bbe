/*
 * Holds the rules for WebDAV backup and restore: which remote folder to use, which server URLs are
 * accepted, how directory URLs are built, and how downloads are read within size limits. A restore
 * reads a stream through readBackupJsonFromZip, which pulls one JSON entry out of the archive
 * through readBoundedBytes. Error bodies pass through redactForLog before logging. All members are
 * stateless, and every rejection is an IllegalArgumentException that callers can show to the user.
 */
package io.nekohasekai.sagernet.ui

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object WebdavBackupPaths {

    const val DEFAULT_PATH = "OwnBox"
    const val LEGACY_PATH = "Throne"

    /**
     * Equals 20 × 1024 × 1024 = 20,971,520 bytes; it is the default cap on the inflated backup
     * JSON.
     */
    const val MAX_BACKUP_BYTES = 20 * 1024 * 1024

    /**
     * Equals 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    const val MAX_PROPFIND_BYTES = 2 * 1024 * 1024

    const val MAX_ZIP_ENTRIES = 16

    /** Trims surrounding slashes; null or an empty result means the default path. */
    fun normalizeBackupPath(path: String?): String = path?.trim('/')?.ifEmpty { null } ?: DEFAULT_PATH

    /**
     * Restore candidate roots in priority order. The default path also tries
     * the legacy Throne root; an explicit custom path is used as-is.
     */
    fun restoreCandidates(path: String?): List<String> {
        val normalized = normalizeBackupPath(path)
        // For example, null or "/" gives [OwnBox, Throne], while "/mine/" gives only [mine].
        return if (normalized == DEFAULT_PATH) listOf(DEFAULT_PATH, LEGACY_PATH) else listOf(normalized)
    }

    /**
     * Validates [rawUrl] as an http(s) base URL WITHOUT a `user:password@` in
     * it. Plain HTTP is allowed only for localhost and 127.0.0.1.
     * Returns the parsed, trimmed base URL or throws IllegalArgumentException.
     */
    fun validateServerUrl(
        rawUrl: String,
        plainHttpLoopbackMessage: String = "WebDAV requires HTTPS except on localhost or 127.0.0.1"
    ): HttpUrl {
        val baseUrl = rawUrl.trim().trimEnd('/')
        require(baseUrl.isNotEmpty()) { "Server URL is empty" }
        val parsed =
            baseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid server URL")
        // Any user name or password in the URL fails here, before the scheme is checked.
        require(!parsed.username.isNotEmpty() && !parsed.password.isNotEmpty()) {
            "Server URL must not embed credentials"
        }
        when (parsed.scheme.lowercase(Locale.ROOT)) {
            "https" -> {}
            "http" -> require(
                parsed.host in setOf("localhost", "127.0.0.1")
            ) { plainHttpLoopbackMessage }
            else -> throw IllegalArgumentException("Invalid server URL scheme")
        }
        return parsed
    }

    /**
     * Builds the WebDAV directory URL from [base] and a slash-separated [path],
     * letting the URL builder escape each segment. Callers must pass the
     * raw (unescaped) path.
     */
    fun buildDirectoryUrl(base: HttpUrl, path: String): HttpUrl {
        val builder = base.newBuilder()
        // Empty segments are dropped, so "/OwnBox//sub/" adds just OwnBox and sub, and a space
        // inside a segment is escaped as %20.
        path.split('/').filter { it.isNotEmpty() }.forEach { builder.addPathSegment(it) }
        return builder.build()
    }

    /**
     * Reads at most `maxBytes` from [stream]; fails if the payload is larger.
     */
    fun readBoundedBytes(stream: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0
        while (true) {
            val n = stream.read(buffer)
            // A return of -1 marks the end of the stream and ends the loop.
            if (n <= 0) break
            total += n
            // The check runs before the write, so an oversized payload is never fully buffered;
            // with a 20 MiB cap, reads stop at the first chunk that passes 20,971,520 bytes.
            if (total > maxBytes) {
                throw IllegalArgumentException("Payload exceeds size limit (${maxBytes / (1024 * 1024)} MB)")
            }
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Extracts the first JSON entry from a ZIP stream. At most
     * [MAX_ZIP_ENTRIES] entries are examined and the inflated JSON is capped
     * at `maxBytes`.
     */
    fun readBackupJsonFromZip(stream: InputStream, maxBytes: Int = MAX_BACKUP_BYTES): String {
        ZipInputStream(stream.buffered()).use { zip ->
            var entries = 0
            // Directories and skipped entries also count toward the limit, so an archive whose
            // JSON comes after its sixteenth entry is rejected.
            while (entries < MAX_ZIP_ENTRIES) {
                val entry = zip.nextEntry ?: break
                entries++
                if (entry.isDirectory) {
                    zip.closeEntry()
                    continue
                }
                // Skip entries with path traversal or a non-JSON name.
                val name = entry.name.replace('\\', '/')
                if (name.contains("..") || !name.endsWith(".json", ignoreCase = true)) {
                    zip.closeEntry()
                    continue
                }
                // Reading from the ZipInputStream returns only the current entry's inflated bytes,
                // so the cap applies to that entry alone.
                return readBoundedBytes(zip, maxBytes).toString(Charsets.UTF_8)
            }
        }
        throw IllegalArgumentException("Invalid backup archive: no JSON entry found")
    }

    /**
     * Redacts credential-like `key=value` / `key: value` fragments from
     * [body], flattens line breaks and truncates it. Best-effort: it cannot
     * catch every shape (e.g. opaque bearer tokens).
     */
    fun redactForLog(body: String?, maxLength: Int = 160): String {
        if (body.isNullOrBlank()) return ""
        val secretKeys = "authorization|password|passwd|secret|token"
        val redacted =
            body.replace(Regex("(?i)($secretKeys)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
                .replace("\r", " ").replace("\n", " ")
        return redacted.take(maxLength)
    }

    /** A client with fixed timeouts that never follows redirects. */
    fun buildHttpClient(): OkHttpClient {
        // The call timeout caps the whole exchange at 60 s, whatever the per-phase timeouts allow;
        // a 3xx reply is handed to the caller instead of being followed.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
