/*
 * Probes a fixed set of web services through the app's local proxy inbound and records, for each
 * one, whether it is reachable, blocked or region-restricted, with the apparent exit region, IP
 * and latency. createInitialList supplies the items. testService takes one item and dispatches on
 * its id, either to the generic trace-page parse in checkCloudflareTrace or to a service-specific
 * HTTP check, then writes the results back into that same item. Every request goes through a
 * client from buildOkHttpClient, which reads the current inbound settings from DataStore at call
 * time. All calls share one permit pool and one time formatter held by the object.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Being a singleton, the permit pool, the region sets, the compiled patterns and the lazily built
 * base client are shared by every caller in the process, so at most eight probes across all
 * callers are inside the permitted section at once.
 */
object ServiceDiagnosticsManager {

    // 最多 8 个并发检测
    private val concurrencySemaphore = Semaphore(8)
    /**
     * Produces the testTimestamp written after each run as hours, minutes and seconds in the
     * device's default locale, with no date part.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * Two-letter codes that turn a complete trace result for the "openai" id into RESTRICTED;
     * compared against the uppercased loc= value inside checkCloudflareTrace.
     */
    private val openaiBlockedRegions = setOf(
        "CN",
        "HK",
        "MO",
        "RU",
        "IR",
        "KP",
        "SY",
        "CU",
        "VE",
        "BY",
        "AF",
        "SS",
        "YE",
        "ZW",
        "MM",
        "SD",
        "SO",
        "CF"
    )
    /**
     * Same role as the previous set, but passed only for the "claude" id.
     */
    private val claudeBlockedRegions = setOf(
        "CN",
        "HK",
        "MO",
        "RU",
        "IR",
        "KP",
        "SY",
        "CU",
        "BY",
        "VN",
        "TR",
        "AF",
        "SS",
        "YE",
        "ZW",
        "MM",
        "SD",
        "SO",
        "CF",
        "VE"
    )
    /**
     * Consulted only in the gemini branch, against the three uppercased characters read after the
     * body marker; it lists both three-letter and two-letter forms.
     */
    private val geminiBlockedRegions = setOf(
        "CHN",
        "CN",
        "RUS",
        "RU",
        "BLR",
        "BY",
        "CUB",
        "CU",
        "IRN",
        "IR",
        "PRK",
        "KP",
        "SYR",
        "SY",
        "HKG",
        "HK",
        "MAC",
        "MO",
        "AFG",
        "AF"
    )

    /**
     * Captures the two letters after either a "countryCode" or a "GL" JSON key, with (?i) making
     * the key match case-insensitive; used on youtube and ytmusic page bodies. For example
     * "GL":"de" yields de, which is later uppercased to DE.
     */
    private val youtubeRegionPattern =
        Pattern.compile("(?i)(?:\"countryCode\"\\s*:\\s*\"|\"GL\"\\s*:\\s*\")([A-Za-z]{2})\"")
    /**
     * Looks for a "region" string inside the "webapp.app-context" JSON object; [^{}]*? keeps the
     * lazy search from crossing into another object. The captured value may be empty, in which
     * case region stays blank.
     */
    private val tikTokRegionPattern =
        Pattern.compile("\"webapp\\.app-context\"\\s*:\\s*\\{[^{}]*?\"region\"\\s*:\\s*\"([^\"]*)\"")
    /**
     * Reads the locale segment of the final URL after redirects; a segment such as de-en yields
     * de, because the optional -xx part sits outside the group.
     */
    private val spotifyPathPattern =
        Pattern.compile("spotify\\.com/([a-z]{2})(?:-[a-z]{2})?/")
    /**
     * Applied to the Location header of the netflix replies; only the two letters before an
     * optional -xx suffix and /title/ are captured, so a jp-en segment yields jp.
     */
    private val netflixPathPattern =
        Pattern.compile("netflix\\.com/([a-z]{2})(?:-[a-z]{2})?/title/")
    /**
     * Accepts both raw double quotes and their HTML-escaped &quot; form, so the code is found
     * whether it sits in script text or in an escaped attribute; only an uppercase two-letter
     * value matches.
     */
    private val steamCountryPattern =
        Pattern.compile("(?:COUNTRY|country_code|countrycode)(?:&quot;|\"):\\s*(?:&quot;|\")([A-Z]{2})")
    /**
     * Pulls three uppercase letters following p= out of the server-timing header; the final step
     * in testService keeps only the first two.
     */
    private val redditPopPattern =
        Pattern.compile("p=([A-Z]{3})")
    /**
     * Captures the two letters between GeoIP= and the next colon in a set-cookie header value.
     */
    private val wikiGeoPattern =
        Pattern.compile("GeoIP=([A-Z]{2}):")

    /**
     * Built once on first use. buildOkHttpClient derives every real client from it with
     * newBuilder, which in OkHttp shares this client's connection pool and dispatcher instead of
     * creating new ones. Its 4-second timeouts are the defaults those derived clients inherit.
     */
    private val baseHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns a client that routes through the local mixed inbound when that inbound is enabled.
     * DataStore is read on each call, so a changed port or changed credentials apply to the next
     * probe without rebuilding anything. One flag governs both plain and TLS redirects.
     */
    private fun buildOkHttpClient(
        followRedirects: Boolean = true,
        timeoutSeconds: Long = 4
    ): OkHttpClient {
        val builder = baseHttpClient.newBuilder()
            .followRedirects(followRedirects)
            .followSslRedirects(followRedirects)

        // Only a non-default value overrides the timeouts; 4 matches the base client, so skipping
        // the override keeps the inherited values. Every caller in this object relies on the
        // default.
        if (timeoutSeconds != 4L) {
            builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        }

        val mixedPort = DataStore.mixedPort
        // A disabled inbound or a port of 0 or below sets no explicit proxy, so OkHttp falls back
        // to its default proxy selection and requests bypass the inbound.
        if (!DataStore.mixedInboundDisabled && mixedPort > 0) {
            // With authentication required, the inbound is used as an HTTP proxy so basic
            // credentials can travel in Proxy-Authorization; without it, the same port is used as
            // a SOCKS proxy.
            if (DataStore.mixedInboundNeedsAuth) {
                builder.proxy(
                    java.net.Proxy(
                        java.net.Proxy.Type.HTTP,
                        java.net.InetSocketAddress("127.0.0.1", mixedPort)
                    )
                )
                // The header value is built once per client from the stored username and password,
                // then reused for every challenge that client receives.
                val auth = Credentials.basic(
                    DataStore.mixedUsername,
                    DataStore.mixedPassword
                )
                // OkHttp calls this when the proxy demands authentication. If the failed request
                // already carried the header, the stored credentials were rejected; returning null
                // makes OkHttp give up instead of retrying with the same credentials forever.
                builder.proxyAuthenticator(Authenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) {
                        return@Authenticator null
                    }
                    // First challenge: repeat the same request with the credentials attached.
                    response.request.newBuilder()
                        .header("Proxy-Authorization", auth)
                        .build()
                })
            } else {
                builder.proxy(
                    java.net.Proxy(
                        java.net.Proxy.Type.SOCKS,
                        java.net.InetSocketAddress("127.0.0.1", mixedPort)
                    )
                )
            }
        }
        return builder.build()
    }

    private fun alpha3ToAlpha2(code: String): String =
        Locale.getISOCountries().firstOrNull {
            try {
                Locale("", it).isO3Country == code
            } catch (_: Throwable) {
                false
            }
        } ?: code

    /**
     * Fetches a plain-text trace page and classifies it, returning state, uppercased region and IP
     * in that order; region and IP may be empty. Every exception is swallowed, so the outcome
     * depends only on which locals got set. Decisions run in a fixed order: a challenge marker
     * wins, then a complete loc/ip pair is checked against blockedRegions, then the optional
     * fallback URL, and finally whether the first request got any HTTP response at all.
     */
    private fun checkCloudflareTrace(
        url: String,
        userAgent: String,
        blockedRegions: Set<String>? = null,
        fallbackUrl: String? = null
    ): Triple<ServiceTestState, String, String> {
        // These locals are filled inside the use block and keep their defaults if execute throws,
        // which is how the final step tells "no response" apart from "response without usable
        // data".
        var outRegion = ""
        var outIp = ""
        var isChallenged = false
        var httpSuccess = false

        // Redirects are followed, so a trace served after a redirect is still parsed; the same
        // client is reused for the fallback request.
        val client = buildOkHttpClient(followRedirects = true)
        // English Accept-Language is sent with the browser-like User-Agent chosen by testService.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept-Language", "en-US,en;q=0.9")
            .build()

        try {
            // httpSuccess becomes true as soon as a response exists, whatever its status, so a 403
            // or 503 page still counts as reached.
            client.newCall(request).execute().use { resp ->
                httpSuccess = true
                // A missing body is treated as empty, which leaves region and IP blank and
                // challenge detection false.
                val body = resp.body?.string() ?: ""
                // Any of these strings anywhere in the body marks a challenge page; the first
                // branch below then reports RESTRICTED even if loc= and ip= lines were also found.
                isChallenged = body.contains("challenges.cloudflare.com") ||
                        body.contains("cf-mitigated") ||
                        body.contains("cf-turnstile")

                // Parses key=value lines; if a key repeats, the later line overwrites the earlier.
                // For example a line "loc=jp" gives outRegion "JP", and an ip= line gives outIp
                // with surrounding spaces trimmed.
                for (line in body.lines()) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("loc=")) {
                        // substring(4) drops the four characters of "loc="; substring(3) below
                        // does the same for "ip=".
                        outRegion = trimmed.substring(4).trim().uppercase()
                    } else if (trimmed.startsWith("ip=")) {
                        outIp = trimmed.substring(3).trim()
                    }
                }
            }
        } catch (_: Throwable) {
        }

        return if (isChallenged) {
            Triple(ServiceTestState.RESTRICTED, outRegion, outIp)
        } else if (outRegion.isNotBlank() && outIp.isNotBlank()) {
            // A null set never restricts, so ids called without one become AVAILABLE whenever both
            // values were parsed. With openaiBlockedRegions, loc=CN gives RESTRICTED while loc=JP
            // gives AVAILABLE.
            val state = if (blockedRegions?.contains(outRegion) == true) {
                ServiceTestState.RESTRICTED
            } else {
                ServiceTestState.AVAILABLE
            }
            Triple(state, outRegion, outIp)
        } else {
            // Reached when the page lacked loc= or ip=, or when the request failed outright; the
            // fallback is probed with the same client and User-Agent but without Accept-Language.
            if (fallbackUrl != null) {
                try {
                    val fallbackReq = Request.Builder()
                        .url(fallbackUrl)
                        .header("User-Agent", userAgent)
                        .build()
                    // Only the fallback's status matters; its body is never read.
                    client.newCall(fallbackReq).execute().use { resp ->
                        if (resp.isSuccessful) {
                            // use is inline, so this return leaves checkCloudflareTrace directly
                            // with AVAILABLE, carrying whatever partial region or IP was parsed. A
                            // non-2xx fallback or a thrown error falls through to the final check.
                            return Triple(ServiceTestState.AVAILABLE, outRegion, outIp)
                        }
                    }
                } catch (_: Throwable) {
                }
            }
            // A first response without usable data counts as RESTRICTED, while no response at all
            // counts as UNAVAILABLE. For example a 403 page without loc= and no fallback gives
            // RESTRICTED with empty region and IP.
            val finalState = if (httpSuccess) ServiceTestState.RESTRICTED else ServiceTestState.UNAVAILABLE
            Triple(finalState, outRegion, outIp)
        }
    }

    /**
     * Builds a fresh list on every call, grouped by category in display order. The id is the key
     * testService dispatches on. testUrl only matters for ids whose branch reads item.testUrl
     * (tiktok, youtube, ytmusic, prime, bilibili, telegram, google, paypal and every id handled by
     * the final else); the other branches use their own fixed URLs. An id matched by no branch
     * gets the trace handling, so its testUrl must end in /cdn-cgi/trace for the fallback
     * derivation to produce a site root.
     */
    fun createInitialList(): List<ServiceStatusItem> {
        return listOf(
            // AI
            ServiceStatusItem(
                "openai",
                "OpenAI",
                ServiceCategory.AI,
                R.drawable.ic_platform_chatgpt,
                "https://chatgpt.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "claude",
                "Claude",
                ServiceCategory.AI,
                R.drawable.ic_platform_claude,
                "https://api.anthropic.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "gemini",
                "Gemini",
                ServiceCategory.AI,
                R.drawable.ic_platform_gemini,
                "https://gemini.google.com/"
            ),
            ServiceStatusItem(
                "grok",
                "Grok",
                ServiceCategory.AI,
                R.drawable.ic_platform_grok,
                "https://api.x.ai/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "openrouter",
                "OpenRouter",
                ServiceCategory.AI,
                R.drawable.ic_platform_openrouter,
                "https://openrouter.ai/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "suno",
                "Suno",
                ServiceCategory.AI,
                R.drawable.ic_platform_suno,
                "https://suno.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "cloudflare",
                "Cloudflare",
                ServiceCategory.AI,
                R.drawable.ic_platform_cloudflare,
                "https://api.cloudflare.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "perplexity",
                "Perplexity",
                ServiceCategory.AI,
                R.drawable.ic_platform_perplexity,
                "https://www.perplexity.ai/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "poe",
                "Poe",
                ServiceCategory.AI,
                R.drawable.ic_platform_poe,
                "https://poe.com/cdn-cgi/trace"
            ),

            // 流媒体 & 音乐
            ServiceStatusItem(
                "youtube",
                "YouTube",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_youtube,
                "https://www.youtube.com/premium?hl=en"
            ),
            ServiceStatusItem(
                "ytmusic",
                "YouTube Music",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_ytmusic,
                "https://music.youtube.com/"
            ),
            ServiceStatusItem(
                "netflix",
                "Netflix",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_netflix,
                "https://www.netflix.com/title/81280792"
            ),
            ServiceStatusItem(
                "disney",
                "Disney+",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_disney,
                "https://www.disneyplus.com/"
            ),
            ServiceStatusItem(
                "prime",
                "Prime Video",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_prime,
                "https://www.primevideo.com"
            ),
            ServiceStatusItem(
                "spotify",
                "Spotify",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_spotify,
                "https://www.spotify.com/signup"
            ),
            ServiceStatusItem(
                "tiktok",
                "TikTok",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_tiktok,
                "https://www.tiktok.com/"
            ),
            ServiceStatusItem(
                "bilibili",
                "哔哩哔哩(海外)",
                ServiceCategory.STREAMING,
                R.drawable.ic_platform_bilibili,
                "https://api.bilibili.com/pgc/player/web/playurl?avid=18281381&cid=29892777&qn=0&type=&otype=json&ep_id=183799&fourk=1&fnver=0&fnval=16&module=bangumi"
            ),

            // 社交
            ServiceStatusItem(
                "reddit",
                "Reddit",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_reddit,
                "https://www.reddit.com/"
            ),
            ServiceStatusItem(
                "x",
                "X (Twitter)",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_x,
                "https://x.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "discord",
                "Discord",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_discord,
                "https://gateway.discord.gg/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "telegram",
                "Telegram",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_telegram,
                "https://api.telegram.org/"
            ),
            ServiceStatusItem(
                "medium",
                "Medium",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_medium,
                "https://medium.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "wikipedia",
                "Wikipedia",
                ServiceCategory.SOCIAL,
                R.drawable.ic_platform_wikipedia,
                "https://www.wikipedia.org/"
            ),

            // 游戏 & 开发
            ServiceStatusItem(
                "google",
                "Google",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_google,
                "https://www.google.com/generate_204"
            ),
            ServiceStatusItem(
                "github",
                "GitHub",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_github,
                "https://github.com/"
            ),
            ServiceStatusItem(
                "gitlab",
                "GitLab",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_gitlab,
                "https://gitlab.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "steam",
                "Steam",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_steam,
                "https://store.steampowered.com/"
            ),
            ServiceStatusItem(
                "epic",
                "Epic Games",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_epic,
                "https://store.epicgames.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "ubisoft",
                "Ubisoft",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_ubisoft,
                "https://store.ubisoft.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "humblebundle",
                "Humble Bundle",
                ServiceCategory.GAMING_DEV,
                R.drawable.ic_platform_humblebundle,
                "https://humblebundle.com/cdn-cgi/trace"
            ),

            // 加密 & 支付
            ServiceStatusItem(
                "coinbase",
                "Coinbase",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_coinbase,
                "https://www.coinbase.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "okx",
                "OKX",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_okx,
                "https://www.okx.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "kraken",
                "Kraken",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_kraken,
                "https://www.kraken.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "crypto",
                "Crypto.com",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_crypto,
                "https://crypto.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "phantom",
                "Phantom",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_phantom,
                "https://phantom.com/cdn-cgi/trace"
            ),
            ServiceStatusItem(
                "paypal",
                "PayPal",
                ServiceCategory.CRYPTO,
                R.drawable.ic_platform_paypal,
                "https://www.paypal.com/"
            )
        )
    }

    /**
     * Runs one probe on the IO dispatcher, mutates the passed item in place and returns that same
     * instance. onUpdate is invoked on the IO thread: once with TESTING before waiting for a
     * permit, and once with the final result, so a UI caller must switch threads itself. Network
     * failures are never thrown to the caller; they all end as UNAVAILABLE.
     */
    suspend fun testService(
        item: ServiceStatusItem,
        onUpdate: ((ServiceStatusItem) -> Unit)? = null
    ): ServiceStatusItem = withContext(Dispatchers.IO) {
        // When the service is not connected, no request is made and no permit is taken; the item
        // is marked UNAVAILABLE with latency 0 and timestamped immediately.
        if (!DataStore.serviceState.connected) {
            item.state = ServiceTestState.UNAVAILABLE
            item.subtitle = "-"
            item.latencyMs = 0
            item.testTimestamp = synchronized(timeFormat) { timeFormat.format(Date()) }
            onUpdate?.invoke(item)
            return@withContext item
        }

        // Published before the permit is requested, so queued items already show the testing label
        // while they wait for one of the eight permits.
        item.state = ServiceTestState.TESTING
        item.subtitle = "检测中..."
        onUpdate?.invoke(item)

        // 并发限制
        concurrencySemaphore.withPermit {
            // Timing starts only after the permit is acquired, so time spent queued is not counted
            // in the latency.
            val startTime = System.currentTimeMillis()
            // A blank shared agent is replaced by a fixed desktop browser string, which is then
            // sent on every request of this run.
            val userAgent = USER_AGENT.ifBlank {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
            }

            // 设置严格限制的超时等待时长（5.0 秒）
            val testResult = withTimeoutOrNull(5000) {
                // Each branch only changes state on a failure signal, so a probe that finds
                // nothing wrong stays AVAILABLE. The whole block runs under a 5000 ms limit and
                // yields true when it completes; null from withTimeoutOrNull means the limit was
                // reached.
                var state = ServiceTestState.AVAILABLE
                var region = ""
                var scrapedIp = ""

                // Ids answered purely by a trace page; openai and claude also pass a block list.
                // Any other id yields null here and is handled by the per-service branches below.
                val cfResult = when (item.id) {
                    "openai" -> checkCloudflareTrace(
                        "https://chatgpt.com/cdn-cgi/trace",
                        userAgent,
                        openaiBlockedRegions
                    )

                    "claude" -> checkCloudflareTrace(
                        "https://api.anthropic.com/cdn-cgi/trace",
                        userAgent,
                        claudeBlockedRegions
                    )

                    "grok" -> checkCloudflareTrace("https://api.x.ai/cdn-cgi/trace", userAgent)
                    "cloudflare" -> checkCloudflareTrace(
                        "https://api.cloudflare.com/cdn-cgi/trace",
                        userAgent
                    )

                    "openrouter" -> checkCloudflareTrace(
                        "https://openrouter.ai/cdn-cgi/trace",
                        userAgent
                    )

                    "suno" -> checkCloudflareTrace("https://suno.com/cdn-cgi/trace", userAgent)
                    "perplexity" -> checkCloudflareTrace(
                        "https://www.perplexity.ai/cdn-cgi/trace",
                        userAgent
                    )

                    "poe" -> checkCloudflareTrace("https://poe.com/cdn-cgi/trace", userAgent)
                    else -> null
                }

                if (cfResult != null) {
                    state = cfResult.first
                    region = cfResult.second
                    scrapedIp = cfResult.third
                } else {
                    // Per-service checks. Each branch builds its own client, maps any Throwable to
                    // UNAVAILABLE, and sets region only from what that service's reply exposes.
                    when (item.id) {
                        "spotify" -> {
                            val client = buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url("https://www.spotify.com/signup")
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val finalUrl = resp.request.url.toString()
                                    // The region comes from the final URL after redirects rather
                                    // than the requested one; a final path whose first segment is
                                    // uk gives UK.
                                    val matcher = spotifyPathPattern.matcher(finalUrl)
                                    region = if (matcher.find()) matcher.group(1)
                                        ?.uppercase() ?: "" else ""

                                    // Landing on the why-not-available page counts as RESTRICTED
                                    // even with a 200 status; otherwise only a status outside
                                    // 200..399 gives UNAVAILABLE.
                                    if (finalUrl.contains("why-not-available")) {
                                        state = ServiceTestState.RESTRICTED
                                    } else if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "disney" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            // A HEAD request fetches headers only; physical-location is preferred
                            // over region when both are present, and a blank value leaves region
                            // empty.
                            val req = Request.Builder()
                                .url("https://www.disneyplus.com/")
                                .method("HEAD", null)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val loc =
                                        resp.header("physical-location") ?: resp.header("region")
                                    region =
                                        if (!loc.isNullOrBlank()) loc.uppercase() else ""

                                    val finalUrl = resp.request.url.toString()
                                    if (resp.code != 200 || finalUrl.contains("unavailable")) {
                                        if (resp.code !in 200..399) {
                                            state = ServiceTestState.UNAVAILABLE
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "gemini" -> {
                            // Sends English Accept-Language so the unavailability phrases checked
                            // below can match.
                            val client = buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url("https://gemini.google.com/")
                                .header("User-Agent", userAgent)
                                .header("Accept-Language", "en-US,en;q=0.9")
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val finalUrl = resp.request.url.toString()
                                    val body = resp.body?.string() ?: ""
                                    // A redirect ending on the sorry page marks RESTRICTED without
                                    // inspecting the body.
                                    if (finalUrl.contains("sorry.google.com")) {
                                        state = ServiceTestState.RESTRICTED
                                    } else {
                                        // 三位区域代码紧跟在标记之后
                                        val marker = ",2,1,200,\""
                                        // The bounds check keeps substring from throwing when the
                                        // marker sits within three characters of the body's end;
                                        // in that case the marker counts as absent.
                                        val idx = body.indexOf(marker)
                                        if (idx >= 0 && idx + marker.length + 3 <= body.length) {
                                            region = body.substring(
                                                idx + marker.length,
                                                idx + marker.length + 3
                                            ).uppercase()
                                            // A match in geminiBlockedRegions gives RESTRICTED;
                                            // otherwise the state stays AVAILABLE. The code is
                                            // kept as region in its two-letter form when known.
                                            if (geminiBlockedRegions.contains(region)) {
                                                state = ServiceTestState.RESTRICTED
                                            }
                                            region = alpha3ToAlpha2(region)
                                        } else {
                                            // Without the marker, explicit unavailability wording
                                            // or any non-2xx status is treated as RESTRICTED
                                            // rather than UNAVAILABLE, because the server did
                                            // answer.
                                            if (body.contains("not available in your country") ||
                                                body.contains("unavailable in your country")
                                            ) {
                                                state = ServiceTestState.RESTRICTED
                                            } else if (!resp.isSuccessful) {
                                                state = ServiceTestState.RESTRICTED
                                            }
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "github" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            // HEAD is enough here because only a response header and the status
                            // are used.
                            val req = Request.Builder()
                                .url("https://github.com/")
                                .method("HEAD", null)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val edgeRegion = resp.header("x-github-edge-region") ?: ""
                                    // Only the first two characters of the edge-region header are
                                    // kept, uppercased; a missing header leaves region blank.
                                    region = if (edgeRegion.isNotBlank()) edgeRegion.take(2)
                                        .uppercase() else ""

                                    // Only a status outside 200..399 or a thrown error gives
                                    // UNAVAILABLE.
                                    if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "reddit" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url("https://www.reddit.com/")
                                .method("HEAD", null)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val timing = resp.header("server-timing") ?: ""
                                    val matcher = redditPopPattern.matcher(timing)
                                    // The first p= match in server-timing wins; a missing header
                                    // gives an empty string and no match.
                                    region = if (matcher.find()) matcher.group(1)
                                        ?.uppercase() ?: "" else ""

                                    // A 403 is read as region blocking and gives RESTRICTED; any
                                    // other status outside 200..399 gives UNAVAILABLE.
                                    if (resp.code !in 200..399) {
                                        state = if (resp.code == 403) {
                                            ServiceTestState.RESTRICTED
                                        } else {
                                            ServiceTestState.UNAVAILABLE
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "tiktok" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            // Uses the item's own testUrl rather than a fixed address.
                            val req = Request.Builder()
                                .url(item.testUrl)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val body = resp.body?.string() ?: ""
                                    val lowerBody = body.lowercase()
                                    // The body is lowercased only for the phrase checks; the
                                    // region pattern runs on the original body so its JSON keys
                                    // match case-sensitively. Blocked wording is checked before
                                    // the status, and both failure cases clear region.
                                    if (lowerBody.contains("access denied") ||
                                        lowerBody.contains("not available in your region")
                                    ) {
                                        state = ServiceTestState.RESTRICTED
                                        region = ""
                                    } else if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                        region = ""
                                    } else {
                                        val matcher = tikTokRegionPattern.matcher(body)
                                        region = if (matcher.find()) matcher.group(1)
                                            ?.uppercase() ?: "" else ""
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "youtube", "ytmusic" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            // Shared by youtube and ytmusic; English Accept-Language is required
                            // for the premium phrases below to match.
                            val req = Request.Builder()
                                .url(item.testUrl)
                                .header("User-Agent", userAgent)
                                .header("Accept-Language", "en-US,en;q=0.9")
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val finalUrl = resp.request.url.toString()
                                    // The sorry page ends the check with RESTRICTED and no body
                                    // parsing.
                                    if (finalUrl.contains("sorry.google.com")) {
                                        state = ServiceTestState.RESTRICTED
                                        region = ""
                                    } else {
                                        val body = resp.body?.string() ?: ""
                                        val matcher = youtubeRegionPattern.matcher(body)
                                        // The first countryCode or GL occurrence in the page is
                                        // taken.
                                        region = if (matcher.find()) matcher.group(1)
                                            ?.uppercase() ?: "" else ""

                                        // The premium wording sets RESTRICTED but keeps the region
                                        // just read.
                                        val lowerBody = body.lowercase()
                                        if (lowerBody.contains("premium is not available in your country") ||
                                            lowerBody.contains("premium is not available in your region")
                                        ) {
                                            state = ServiceTestState.RESTRICTED
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "prime" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url(item.testUrl)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val body = resp.body?.string() ?: ""
                                    // Any occurrence of isServiceRestricted in the page gives
                                    // RESTRICTED and is checked before the status code.
                                    if (body.contains("isServiceRestricted")) {
                                        state = ServiceTestState.RESTRICTED
                                    } else if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "steam" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url("https://store.steampowered.com/")
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val body = resp.body?.string() ?: ""
                                    // The first country match in the page is used; the status only
                                    // decides between AVAILABLE and UNAVAILABLE.
                                    val matcher = steamCountryPattern.matcher(body)
                                    region = if (matcher.find()) matcher.group(1)
                                        ?.uppercase() ?: "" else ""

                                    if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "bilibili" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url(item.testUrl)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val body = resp.body?.string() ?: ""
                                    // A body containing "code":0 with no spaces counts as playable
                                    // and reports the fixed region HK; any other body, including
                                    // an error code, gives RESTRICTED. The status code itself is
                                    // not examined.
                                    if (body.contains("\"code\":0")) {
                                        region = "HK"
                                    } else {
                                        state = ServiceTestState.RESTRICTED
                                        region = ""
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "wikipedia" -> {
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url("https://www.wikipedia.org/")
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    val setCookie = resp.header("set-cookie") ?: ""
                                    val matcher = wikiGeoPattern.matcher(setCookie)
                                    region = if (matcher.find()) matcher.group(1)
                                        ?.uppercase() ?: "" else ""

                                    if (!resp.isSuccessful && resp.code !in 200..399) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        "netflix" -> {
                            // 第一个标题可访问即为可用；否则仅第二个标题可访问时为受限
                            val client = buildOkHttpClient(followRedirects = false)
                            // Redirects are disabled on this client so each reply's Location
                            // header can be read directly. isAuthenticated records whether the
                            // first title passed; a failure of the first request is ignored and
                            // simply leads to the second.
                            var isAuthenticated = false
                            try {
                                val req1 = Request.Builder()
                                    .url("https://www.netflix.com/title/70143836")
                                    .header("User-Agent", userAgent)
                                    .build()
                                client.newCall(req1).execute().use { resp1 ->
                                    val loc = resp1.header("Location") ?: ""
                                    val matcher = netflixPathPattern.matcher(loc)
                                    // The region from the first reply is kept unless the second
                                    // reply also yields one.
                                    region = if (matcher.find()) matcher.group(1)
                                        ?.uppercase() ?: "" else ""

                                    // The first title passes only with a 200, 301 or 302 reply
                                    // whose Location points back at the same title; the state then
                                    // stays AVAILABLE and no second request is made.
                                    if ((resp1.code == 301 || resp1.code == 302 || resp1.code == 200) &&
                                        loc.contains("/title/70143836")
                                    ) {
                                        isAuthenticated = true
                                    }
                                }
                            } catch (e: Throwable) {
                            }

                            if (!isAuthenticated) {
                                try {
                                    val req2 = Request.Builder()
                                        .url("https://www.netflix.com/title/81280792")
                                        .header("User-Agent", userAgent)
                                        .build()
                                    client.newCall(req2).execute().use { resp2 ->
                                        val loc = resp2.header("Location") ?: ""
                                        val matcher = netflixPathPattern.matcher(loc)
                                        if (matcher.find()) {
                                            region = matcher.group(1)?.uppercase() ?: ""
                                        }

                                        // A status from 200 to 302 with a Location pointing at the
                                        // second title gives RESTRICTED; anything else, including
                                        // a missing Location, gives UNAVAILABLE.
                                        state =
                                            if (resp2.code in 200..302 && loc.contains("/title/81280792")) {
                                                ServiceTestState.RESTRICTED
                                            } else {
                                                ServiceTestState.UNAVAILABLE
                                            }
                                    }
                                } catch (e: Throwable) {
                                    state = ServiceTestState.UNAVAILABLE
                                }
                            }
                        }

                        "telegram", "google", "paypal" -> {
                            // A reachability check only: any status in 200..499 keeps AVAILABLE,
                            // so a 403 or 404 still counts as reachable; a 5xx status or an
                            // exception gives UNAVAILABLE. No region is read here, so the cached
                            // landing info fills it in below.
                            val client =
                                buildOkHttpClient(followRedirects = true)
                            val req = Request.Builder()
                                .url(item.testUrl)
                                .header("User-Agent", userAgent)
                                .build()
                            try {
                                client.newCall(req).execute().use { resp ->
                                    if (resp.code !in 200..499) {
                                        state = ServiceTestState.UNAVAILABLE
                                    }
                                }
                            } catch (e: Throwable) {
                                state = ServiceTestState.UNAVAILABLE
                            }
                        }

                        else -> {
                            // Every remaining id uses a trace URL; stripping the /cdn-cgi/trace
                            // suffix gives the site root as the fallback, so a site answering 2xx
                            // still counts as AVAILABLE when its trace page is unusable. No block
                            // list is passed.
                            val cfHomeUrl = item.testUrl.replace("/cdn-cgi/trace", "")
                            val res = checkCloudflareTrace(item.testUrl, userAgent, fallbackUrl = cfHomeUrl)
                            state = res.first
                            region = res.second
                            scrapedIp = res.third
                        }
                    }
                }

                // Covers everything since the permit was taken, including a second request or a
                // fallback; the floor of 1 keeps a finished run from reporting 0, the value the
                // failure paths write.
                val lat = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)

                // cachedInfo may be null; IP and region fall back to it only when the probe
                // produced none.
                val cachedInfo = LandingIpManager.cachedInfo
                val ip = scrapedIp.ifBlank { cachedInfo?.ip ?: "" }

                // Every region is cut to its first two letters, so a three-letter value from the
                // reddit branch, or an unrecognised one from gemini, keeps only those two.
                region = if (region.isNotBlank()) {
                    region.take(2).uppercase()
                } else {
                    cachedInfo?.countryCode?.take(2)?.uppercase() ?: ""
                }

                // With a region, the flag is derived from it; otherwise the cached flag is used,
                // or the globe emoji when there is no cached info either.
                val flag = if (region.isNotBlank()) {
                    LandingIpManager.countryCodeToFlagEmoji(region)
                } else {
                    cachedInfo?.countryFlag ?: "🌐"
                }

                // Results reach the item only here, after the branch finished within the limit.
                item.latencyMs = lat
                item.outboundIp = ip
                item.regionCode = region
                item.countryFlag = flag
                item.state = state

                // For example AVAILABLE with region JP and 312 ms gives the flag, "JP" and "312ms"
                // joined by spaces; without a region only "312ms" is shown. UNAVAILABLE shows "-".
                item.subtitle = when (state) {
                    ServiceTestState.AVAILABLE, ServiceTestState.RESTRICTED ->
                        if (region.isNotBlank()) "$flag $region ${lat}ms" else "${lat}ms"

                    ServiceTestState.UNAVAILABLE, ServiceTestState.IDLE -> "-"
                    ServiceTestState.TESTING -> "检测中..."
                }

                // The true value marks a completed block, which separates it from the null that
                // withTimeoutOrNull returns on timeout.
                true
            }

            // On timeout only state, subtitle and latency are reset; outboundIp, regionCode and
            // countryFlag keep whatever the item held before this run.
            if (testResult == null) {
                item.state = ServiceTestState.UNAVAILABLE
                item.subtitle = "-"
                item.latencyMs = 0
            }

            // Both the completed and the timed-out paths get a fresh timestamp and the final
            // onUpdate call, still inside the permit.
            item.testTimestamp = synchronized(timeFormat) { timeFormat.format(Date()) }
            onUpdate?.invoke(item)
        }

        // The same instance that was passed in, now carrying the results.
        item
    }
}
