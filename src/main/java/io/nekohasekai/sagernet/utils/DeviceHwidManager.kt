/*
 * Builds the identifying headers sent with subscription requests: a hardware id, the OS name, the
 * OS version and a device model string. getDeviceHwid derives the id once per process and caches
 * it in a volatile field using double-checked locking. The id is a salted SHA-256 of ANDROID_ID,
 * or, when that is unusable, a random UUID kept in private shared preferences. Version and model
 * strings pass through sanitizeHeaderValue, so they hold only printable ASCII with single spaces
 * and a bounded length.
 */
package io.nekohasekai.sagernet.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import io.nekohasekai.sagernet.ktx.app
import java.security.MessageDigest
import java.util.UUID

object DeviceHwidManager {


    /**
     * The id comes from the cache, so x-hwid stays the same across calls within a process, while
     * the other three values are read again from Build each time.
     */
    fun buildSubscriptionHeaders(): Map<String, String> {
        val hwid = getDeviceHwid()
        val os = getDeviceOs()
        val osVersion = getDeviceOsVersion()
        val model = getDeviceModel()
        
        return mapOf(
            "x-hwid" to hwid,
            "x-device-os" to os,
            "x-ver-os" to osVersion,
            "x-device-model" to model
        )
    }

    /**
     * Written only inside the synchronized block, and volatile lets the unlocked first check in
     * getDeviceHwid see the stored value.
     */
    @Volatile
    private var cachedHwid: String? = null
    
    @SuppressLint("HardwareIds")
    fun getDeviceHwid(): String {
        cachedHwid?.let { return it }
        synchronized(this) {
            // The second check after taking the lock means that threads which all passed the first
            // check derive and store the id only once.
            cachedHwid?.let { return it }
            // A failing read yields null, which deriveHwid treats like an absent id.
            val androidId = runCatching {
                Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
            val h = deriveHwid(androidId, ::getOrCreateFallbackUuid)
            cachedHwid = h
            return h
        }
    }

    /**
     * A usable ANDROID_ID gives 64 lowercase hex characters. Otherwise the fallback is used if it
     * matches HWID_PATTERN, or else a fresh UUID that this method does not persist.
     */
    internal fun deriveHwid(androidId: String?, fallbackProvider: () -> String): String {
        val id = androidId?.trim().orEmpty()
        // Some devices report the same placeholder ANDROID_ID; hashing it collides across
        // every phone that ships with it. Treat it as absent and use the fallback id instead.
        return if (id.isNotEmpty() && !id.equals(LEGACY_BUGGY_ANDROID_ID, ignoreCase = true)) {
            sha256Hex(HWID_SALT + id)
        } else {
            // The provider runs only on this branch, so preferences are touched only when
            // ANDROID_ID is unusable.
            val fallback = fallbackProvider().trim()
            if (isValidHwid(fallback)) fallback else UUID.randomUUID().toString()
        }
    }
    
    fun getDeviceOs(): String = "Android"
    
    fun getDeviceOsVersion(): String = formatOsVersion(Build.VERSION.RELEASE)
    
    fun getDeviceModel(): String = formatDeviceModel(Build.MANUFACTURER, Build.MODEL)
    
    /**
     * Reuses the stored id while it still matches HWID_PATTERN. Otherwise it stores a new
     * 36-character UUID, which passes that pattern. apply() writes asynchronously.
     */
    private fun getOrCreateFallbackUuid(): String {
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_FALLBACK_HWID, null)?.trim().orEmpty()
        if (isValidHwid(stored)) {
            return stored
        }
        val uuid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_FALLBACK_HWID, uuid).apply()
        return uuid
    }
    
    /**
     * Accepts 10 to 64 characters of ASCII letters, digits, '=' and '-'. Both a UUID (36) and a
     * SHA-256 hex string (64) pass.
     */
    internal fun isValidHwid(value: String): Boolean {
        return HWID_PATTERN.matches(value)
    }
    
    /**
     * Runs of space, tab, CR and LF collapse to one space, printable ASCII is kept, and anything
     * else is dropped. For example, " Pixel\t\n7é " becomes "Pixel 7". Null, blank or fully
     * dropped input returns fallback.
     */
    internal fun sanitizeHeaderValue(value: String?, fallback: String = "unknown", maxLength: Int = 128): String {
        if (value.isNullOrBlank()) return fallback
        val result = StringBuilder(value.length)
        // Starting true suppresses leading whitespace.
        var previousWasSpace = true
        for (ch in value) {
            when (ch) {
                '\r', '\n', '\t', ' ' -> {
                    if (!previousWasSpace) {
                        result.append(' ')
                        previousWasSpace = true
                    }
                }
                in '!'..'~' -> {
                    result.append(ch)
                    previousWasSpace = false
                }
                // other control and non-ASCII characters are dropped
                else -> {
                }
            }
        }
        val trimmed = result.toString().trim()
        if (trimmed.isEmpty()) return fallback
        // A cut at maxLength can end on a space, hence trimEnd, so the result may be shorter than
        // maxLength.
        return if (trimmed.length <= maxLength) trimmed else trimmed.substring(0, maxLength).trimEnd()
    }

    /**
     * ("Google", "Pixel 7") gives "Google Pixel 7", while ("samsung", "Samsung SM-S901B") keeps
     * only the model, because it already starts with the maker.
     */
    internal fun formatDeviceModel(manufacturer: String?, model: String?): String {
        val cleanManufacturer = sanitizeHeaderValue(manufacturer, fallback = "", maxLength = 64)
        val cleanModel = sanitizeHeaderValue(model, fallback = "", maxLength = 64)
        val combined = when {
            cleanModel.isEmpty() -> cleanManufacturer
            cleanManufacturer.isEmpty() -> cleanModel
            cleanModel.startsWith(cleanManufacturer, ignoreCase = true) -> cleanModel
            else -> "$cleanManufacturer $cleanModel"
        }
        // Sanitized again because the combined string can reach 129 characters (64 + 1 + 64), and
        // if both parts are empty it yields "Android".
        return sanitizeHeaderValue(combined, fallback = "Android", maxLength = 128)
    }

    internal fun formatOsVersion(version: String?): String =
        sanitizeHeaderValue(version, fallback = "unknown", maxLength = 32)
    
    /**
     * Each byte is masked to 0..255 and written high nibble first. For example, byte -1 becomes
     * 255, which gives "ff", and 32 bytes give 64 characters.
     */
    internal fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return buildString(bytes.size * 2) {
            for (byte in bytes) {
                val value = byte.toInt() and 0xFF
                append(HEX_DIGITS[value ushr 4])
                append(HEX_DIGITS[value and 0x0F])
            }
        }
    }
    
    private const val PREFS_NAME = "ownbox_device_identity"
    private const val KEY_FALLBACK_HWID = "fallback_hwid"
    private const val HEX_DIGITS = "0123456789abcdef"
    private val HWID_PATTERN = Regex("^[a-zA-Z0-9=-]{10,64}$")
    private const val HWID_SALT = "OwnBox-HWID:"
    private const val LEGACY_BUGGY_ANDROID_ID = "9774d56d682e549c"
}
