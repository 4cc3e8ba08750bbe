/*
 * Supplies the contributor list and avatar bitmaps from three layers: an in-memory LRU of decoded
 * bitmaps, files under the app cache directory, and bundled assets, with downloads done through
 * the libcore HTTP client. The manifest comes from a cached JSON file whose stored version code
 * matches, or else from the bundled asset. refreshRemoteIfNeeded rewrites that file and its
 * preference entries at most once per TTL unless forced. All avatar loaders derive the memory key
 * and the hashed disk file name from cacheKeyFor, so one item maps to one entry everywhere, and
 * every image goes through the same bounded decoder.
 */
package io.nekohasekai.sagernet.ui.about

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.LruCache
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import java.io.File
import io.nekohasekai.sagernet.ui.refreshRemoteContributors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libcore.HTTPClient
import libcore.Libcore
import moe.landaro.nb4a.utils.Util

/**
 * Loads contributor lists (bundled assets + optional remote refresh) and avatar bitmaps.
 */
object ContributorRepository {

    private const val BUNDLED_MANIFEST_ASSET = "contributors/contributors.json"
    private const val REMOTE_MANIFEST_URL =
        "https://contributors.example/main/contributors/contributors.json"

    const val RAW_BASE_URL = "https://contributors.example/main/contributors/"

    /**
     * Decoding is bounded at twice this value, and it is also the size requested from the matched
     * avatar host.
     */
    private const val MAX_AVATAR_PX = 256
    /**
     * Six hours, which is 21,600,000 ms, between unforced manifest fetches.
     */
    private const val MANIFEST_TTL_MS = 6 * 60 * 60 * 1000L
    private const val AVATAR_TTL_MS = 24 * 60 * 60 * 1000L

    /**
     * Holds at most 64 decoded bitmaps, counted by entry rather than by byte size, and shared by
     * every avatar loader below.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(64) {}

    /**
     * Prefers the avatar URL, then the asset name, then the contributor name, so an item with no
     * image source still gets a distinct key.
     */
    private fun cacheKeyFor(item: ContributorItem): String {
        val base = when {
            item.avatarUrl.isNotBlank() -> item.avatarUrl
            item.avatarAssetName.isNotBlank() -> item.avatarAssetName
            else -> item.name
        }
        // Normalises the query so that variants of the same avatar share one key, for example
        // "…/u/1?v=4" becomes "…/u/1?s=256".
        return if (base.contains("avatars.githubusercontent.com")) {
            base.substringBefore('?') + "?s=$MAX_AVATAR_PX"
        } else {
            base
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("contributors_cache", Context.MODE_PRIVATE)

    fun loadInitial(context: Context): List<ContributorItem> {
        val app = context.applicationContext
        val cacheFile = File(cacheRoot(app), "contributors.json")
        // The cached file is used only when the stored code equals the constant that
        // refreshRemoteIfNeeded writes, so a file written under a different code is ignored.
        val cachedVc = prefs(app).getLong("cache_version_code", -1L)
        if (cacheFile.isFile && cachedVc == 3160L) {
            val fromCache = runCatching { parseContributorsJson(cacheFile.readText()) }.getOrDefault(emptyList())
            // An empty or unparsable cache falls through to the bundled manifest instead of
            // showing nothing.
            if (fromCache.isNotEmpty()) return fromCache
        }
        return runCatching {
            app.assets.open(BUNDLED_MANIFEST_ASSET).bufferedReader().use { parseContributorsJson(it.readText()) }
        }.getOrDefault(emptyList())
    }

    /** What loadCached found: the cached or bundled list; isInstance() when it holds anyone. */
    class Cached(val data: List<ContributorItem>) {
        fun isInstance() = data.isNotEmpty()
    }

    suspend fun loadCached(context: Context): Cached = withContext(Dispatchers.IO) { Cached(loadInitial(context)) }

    /** A forced manifest fetch; throws when it brings nobody, so the caller can say so. */
    suspend fun refresh(context: Context): List<ContributorItem> = withContext(Dispatchers.IO) {
        refreshRemoteContributors(context) ?: error("no contributors fetched")
    }

    /** forceRefresh goes to the network first, as for contributors that prefer their live avatar. */
    fun fetchAvatar(context: Context, item: ContributorItem, httpClient: HTTPClient, forceRefresh: Boolean): Bitmap? =
        loadAvatarBitmap(context, item, forceRefresh || item.preferLiveAvatar, httpClient)

    /**
     * Returns null whenever nothing new was applied: the TTL has not expired, the fetch failed, or
     * the manifest parsed to an empty list.
     */
    fun refreshRemoteIfNeeded(context: Context, force: Boolean = false): List<ContributorItem>? {
        val app = context.applicationContext
        val prefs = prefs(app)
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_fetch_ms", 0L)
        // Example: with a last fetch 2 hours ago and force false, 7,200,000 ms is less than the
        // TTL, so no request is made.
        if (!force && now - last < MANIFEST_TTL_MS) return null
        return try {
            val client = Libcore.newHttpClient()
            client.modernTLS()
            client.tryProxyOutbound()
            val request = client.newRequest()
            // A timestamp query bypasses intermediate caches on a forced refresh.
            request.setURL(if (force) "$REMOTE_MANIFEST_URL?t=$now" else REMOTE_MANIFEST_URL)
            request.setUserAgent("OwnBox/26.12.12")
            val response = request.execute()
            val json = Util.getStringBox(response.contentString)
            val items = parseContributorsJson(json)
            // An empty result leaves the previous cache file and timestamp untouched, so the next
            // call retries.
            if (items.isEmpty()) return null
            // The file is written before the timestamp, so a stored timestamp always follows a
            // successful write.
            File(cacheRoot(app), "contributors.json").writeText(json)
            prefs.edit()
                .putLong("last_fetch_ms", now)
                .putLong("cache_version_code", 3160L)
                .apply()
            items
        } catch (e: Exception) {
            Logs.d("ContributorRepository remote refresh skipped", e)
            null
        }
    }

    /**
     * keepAlive lets callers reuse one client across many avatar downloads; downloadAndDecode
     * builds one per call when none is passed.
     */
    fun newAvatarHttpClient(): HTTPClient {
        val client = Libcore.newHttpClient()
        client.modernTLS()
        client.keepAlive()
        client.tryProxyOutbound()
        return client
    }

    /**
     * Prefer the remote avatar for entries with [ContributorItem.preferLiveAvatar]; otherwise bundled asset.
     */
    fun loadAvatarBitmap(
        context: Context,
        item: ContributorItem,
        preferLive: Boolean = false,
        httpClient: HTTPClient? = null,
    ): Bitmap? {
        val app = context.applicationContext
        val cacheKey = cacheKeyFor(item)
        // A live load skips the memory cache so that a freshly downloaded image can replace the
        // stale entry.
        if (!preferLive) {
            memoryCache.get(cacheKey)?.let { return it }
        }

        // The file name is the SHA-256 hex of the cache key, which stays stable for a given item
        // and is safe to use as a path.
        val cacheFile = File(avatarCacheDir(app), "${sha256Hex(cacheKey)}.img")
        val now = System.currentTimeMillis()

        var bmp: Bitmap? = if (preferLive && item.avatarUrl.isNotBlank()) {
            // Always try the network first so avatar changes are picked up immediately.
            downloadAndDecode(item.avatarUrl, cacheFile, httpClient)
        } else {
            null
        }
        // For items without preferLiveAvatar, the bundled asset wins, then the disk cache, and the
        // network is used only as a last resort.
        if (bmp == null && !item.preferLiveAvatar) {
            bmp = decodeBundledAsset(app, item.avatarAssetName)
                ?: decodeFile(cacheFile)
                ?: downloadAndDecode(item.avatarUrl, cacheFile, httpClient)
        } else if (bmp == null) {
            // Items with preferLiveAvatar use a disk copy younger than 24 hours before going to
            // the network.
            if (cacheFile.isFile && now - cacheFile.lastModified() < AVATAR_TTL_MS) {
                bmp = decodeFile(cacheFile)
            }
            if (bmp == null) {
                // When the download fails, an expired disk copy and then the bundled asset still
                // serve as fallbacks.
                bmp = downloadAndDecode(item.avatarUrl, cacheFile, httpClient)
                    ?: decodeFile(cacheFile)
                    ?: decodeBundledAsset(app, item.avatarAssetName)
            }
        }
        bmp?.let { memoryCache.put(cacheKey, it) }
        return bmp
    }

    /** Bundled asset only — safe to call on the main thread (no network). */
    fun loadBundledAvatarSync(context: Context, item: ContributorItem): Bitmap? {
        // No bundled image exists for such items, so the lookup is skipped entirely.
        if (item.preferLiveAvatar && item.avatarAssetName.isBlank()) return null
        val cacheKey = cacheKeyFor(item)
        memoryCache.get(cacheKey)?.let { return it }
        return decodeBundledAsset(context.applicationContext, item.avatarAssetName)?.also {
            memoryCache.put(cacheKey, it)
        }
    }

    /** Any cached/bundled bitmap without network (for instant UI fallback). */
    fun loadCachedAvatarBitmap(context: Context, item: ContributorItem): Bitmap? {
        val app = context.applicationContext
        val cacheKey = cacheKeyFor(item)
        memoryCache.get(cacheKey)?.let { return it }
        // The disk copy is used whatever its age; freshness is left to loadAvatarBitmap.
        val cacheFile = File(avatarCacheDir(app), "${sha256Hex(cacheKey)}.img")
        return decodeFile(cacheFile)
            ?: decodeBundledAsset(app, item.avatarAssetName)
    }

    /**
     * mkdirs runs on every call, so the directory exists before any read or write.
     */
    private fun avatarCacheDir(context: Context) = File(cacheRoot(context), "avatars").apply { mkdirs() }

    private fun cacheRoot(context: Context) = File(context.cacheDir, "contributors").apply { mkdirs() }

    private fun decodeBundledAsset(context: Context, name: String): Bitmap? {
        if (name.isBlank()) return null
        return runCatching {
            context.assets.open("contributors/avatars/$name").use { stream ->
                val bytes = stream.readBytes()
                decodeByteArrayBounded(bytes)
            }
        }.getOrNull()
    }

    private fun decodeFile(file: File): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        return runCatching { decodeByteArrayBounded(file.readBytes()) }.getOrNull()
    }

    /**
     * The first pass reads only the dimensions; a zero or negative result means the bytes are not
     * a decodable image.
     */
    private fun decodeByteArrayBounded(data: ByteArray): Bitmap? {
        if (data.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val targetPx = (MAX_AVATAR_PX * 2).coerceAtLeast(64)
        // Doubles the sample size until both sides fit within 512 px, for example 2000x1500 →
        // 1000x750 → 500x375, giving a sample of 4.
        while (bounds.outWidth / sample > targetPx || bounds.outHeight / sample > targetPx) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(data, 0, data.size, opts)
    }

    /**
     * Returns null on a blank URL, a network error, or undecodable data, and logs instead of
     * throwing.
     */
    private fun downloadAndDecode(
        url: String,
        cacheFile: File,
        httpClient: HTTPClient? = null,
    ): Bitmap? {
        if (url.isBlank()) return null
        // The download goes to a sibling temp file, and the cache file is replaced only after the
        // bytes decode successfully.
        val tmp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
        return try {
            val client = httpClient ?: newAvatarHttpClient()
            val request = client.newRequest()
            request.setURL(url)
            request.setUserAgent("OwnBox/26.12.12")
            val response = request.execute()
            response.writeTo(tmp.canonicalPath)
            val bmp = decodeFile(tmp) ?: return null
            // If the rename fails, the code copies and then deletes instead.
            if (!tmp.renameTo(cacheFile)) {
                tmp.copyTo(cacheFile)
                tmp.delete()
            }
            bmp
        } catch (e: Exception) {
            Logs.d("Contributor avatar download skipped: $url", e)
            runCatching { tmp.delete() }
            null
        }
    }

    private fun sha256Hex(input: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters in total.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Crops [source] to a circular avatar bitmap (center-crop, fills the circle). */
    fun createCircularBitmap(source: Bitmap, sizePx: Int): Bitmap {
        // Sizes below 16 px are raised to 16.
        val size = sizePx.coerceAtLeast(16)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val srcW = source.width.toFloat().coerceAtLeast(1f)
        val srcH = source.height.toFloat().coerceAtLeast(1f)
        // Takes the larger of the two fit ratios so the image covers the square, then scales 3%
        // further so that source edges fall outside the circle. Example: a 400x200 source at size
        // 100 gives a scale of 0.5 × 1.03 = 0.515, producing 206x103 pixels that are shifted by
        // (-53, -1.5) to centre them.
        val scale = (size.toFloat() / srcW).coerceAtLeast(size.toFloat() / srcH) * 1.03f
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                (size - srcW * scale) * 0.5f,
                (size - srcH * scale) * 0.5f,
            )
        }
        // The transform applies to the shader, not the canvas, so the circle stays at the output's
        // own coordinates.
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader }
        val r = size * 0.5f
        // Pixels outside the circle stay transparent because the output starts as an empty ARGB
        // bitmap.
        canvas.drawCircle(r, r, r, paint)
        return output
    }
}
