/*
 * The rules of the speed-test settings page: the test modes offered, the timeout in milliseconds
 * (whole numbers within MIN_TIMEOUT_MS..MAX_TIMEOUT_MS) and the plain download URL (http or https
 * with a host).
 */
package io.nekohasekai.sagernet

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SpeedTestSettings {

    const val MODE_AUTO = "auto"
    const val MODE_SPEEDTEST = "speedtest"
    const val MODE_CLOUDFLARE = "cloudflare"
    const val MODE_SIMPLE = "simple"

    val MODES = listOf(MODE_AUTO, MODE_SPEEDTEST, MODE_CLOUDFLARE, MODE_SIMPLE)

    const val MIN_TIMEOUT_MS = 1000L
    const val MAX_TIMEOUT_MS = 120000L

    fun isValidMode(mode: String): Boolean = mode in MODES

    fun isValidTimeout(timeout: String): Boolean =
        timeout.trim().toLongOrNull()?.let { it in MIN_TIMEOUT_MS..MAX_TIMEOUT_MS } == true

    fun isValidHttpUrl(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        return parsed.host.isNotEmpty()
    }
}
