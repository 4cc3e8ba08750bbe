/*
 * Checks for a newer app release and hands the outcome to the About screen. One run call builds a
 * single HTTP client and fills a tag, display name and release URL from up to three sources in
 * turn. For stable it tries the GitHub latest-release endpoint and then the full release list; for
 * preview it uses the list alone; static metadata files come last. The resolved tag is compared
 * with the built-in current version, and either the result or any error is posted to the main
 * dispatcher. The client is closed in every case.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import io.nekohasekai.sagernet.ui.AboutFragment.AboutContent
import kotlinx.coroutines.CoroutineScope
import libcore.Libcore
import moe.landaro.nb4a.utils.Util
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.util.Properties

        /**
         * targetIsPreview picks the release-selection rule and the fallback version key, while
         * content is only passed through to the result display.
         */
        internal class AboutContentCheckUpdate(
    private val targetIsPreview: Boolean,
    private val content: AboutFragment.AboutContent,
) {

    suspend fun run(scope: CoroutineScope) {
        // The client is created before the try so that the finally block can close it whichever
        // phase fails.
        val client = Libcore.newHttpClient().apply {
            modernTLS()
            tryProxyOutbound(this)
        }
        try {
            // These stay null until a source supplies them, and each later phase first checks
            // whether they are still blank before querying.
            var latestTag: String? = null
            var releaseName: String? = null
            var releaseUrl: String? = null

            // ---- Phase 1: GitHub Releases API – tag and name ----
            try {
                // If selectBestRelease returns null here, all three values stay null and only the
                // static metadata phase can fill them.
                if (targetIsPreview) {
                    // Preview channel: pick the best Release from the full list, previews included.
                    // The /releases fallback below is not used for this channel.
                    val request = client.newRequest()
                    request.setURL("https://api.github.com/repos/example-dev/example-app/releases?per_page=100")
                    request.setUserAgent("OwnBox/26.12.12")
                    request.setHeader("Accept", "application/vnd.github.v3+json")
                    val response = request.execute()
                    // A body that does not parse as a JSON array throws here and is caught by the
                    // outer handler, which skips straight to the metadata fallback.
                    val releasesList = JSONArray(Util.getStringBox(response.contentString))
                    val bestPreview = AboutContent.selectBestRelease(releasesList, true)
                    if (bestPreview != null) {
                        latestTag = bestPreview.tag
                        releaseName = bestPreview.displayName
                        releaseUrl = bestPreview.htmlUrl
                    }
                } else {
                    // Stable channel: prefer the "latest" Release, skipping draft, prerelease
                    // and preview-keyword releases.
                    try {
                        val request = client.newRequest()
                        request.setURL("https://api.github.com/repos/example-dev/example-app/releases/latest")
                        request.setUserAgent("OwnBox/26.12.12")
                        request.setHeader("Accept", "application/vnd.github.v3+json")
                        val response = request.execute()
                        val json = JSONObject(Util.getStringBox(response.contentString))
                        val rawTag = json.optString("tag_name").trim()
                        val rawName = json.optString("name").trim()
                        // A release qualifies only if it is neither draft nor prerelease, has a
                        // non-blank tag, and neither its tag nor its name matches a preview
                        // keyword. optBoolean treats absent flags as false, and a rejected release
                        // leaves the fields null so the list query runs.
                        val isStableCandidate = !json.optBoolean("draft", false)
                            && !json.optBoolean("prerelease", false)
                            && rawTag.isNotBlank()
                            && !AboutContent.isPreKeyword(rawTag)
                            && !AboutContent.isPreKeyword(rawName)
                        if (isStableCandidate) {
                            latestTag = rawTag
                            // A blank release name falls back to the tag, so a release tagged v1.2
                            // with an empty name is shown as v1.2.
                            releaseName = rawName.ifBlank { rawTag }
                            // If this resolves to a blank URL, the metadata phase still runs even
                            // though a tag was found.
                            releaseUrl = AboutContent.resolveTrustedReleaseUrl(
                                json.optString("html_url"),
                                rawTag,
                            )
                        }
                    } catch (e: Exception) {
                        // This inner catch keeps a failed or malformed latest-release response
                        // from skipping the list query below.
                        Logs.w("GitHub /releases/latest query failed, trying /releases", e)
                    }

                    // ---- Phase 2: GitHub Releases API – fixed /releases query ----
                    if (latestTag.isNullOrBlank()) {
                        val request = client.newRequest()
                        request.setURL("https://api.github.com/repos/example-dev/example-app/releases?per_page=100")
                        request.setUserAgent("OwnBox/26.12.12")
                        request.setHeader("Accept", "application/vnd.github.v3+json")
                        val response = request.execute()
                        val releasesList = JSONArray(Util.getStringBox(response.contentString))
                        val bestRelease = AboutContent.selectBestRelease(releasesList, false)
                        if (bestRelease != null) {
                            latestTag = bestRelease.tag
                            releaseName = bestRelease.displayName
                            releaseUrl = bestRelease.htmlUrl
                        }
                    }
                }
            } catch (e: Exception) {
                // Any error from the list queries lands here, and fields that were already set are
                // kept.
                Logs.w("GitHub API check failed, falling back to static metadata", e)
            }

            // ---- Phase 3: static metadata fallback ----
            // The first source whose body contains VERSION_NAME= is used.
            if (latestTag.isNullOrBlank() || releaseUrl.isNullOrBlank()) {
                // Sources are tried in the returned order, and a fetch error or a body without
                // VERSION_NAME= moves on to the next one.
                val fallbackUrls = AboutContent.buildFallbackMetadataUrls(System.currentTimeMillis())
                var body: String? = null
                for (url in fallbackUrls) {
                    try {
                        val request = client.newRequest()
                        request.setURL(url)
                        request.setUserAgent("OwnBox/26.12.12")
                        val response = request.execute()
                        val text = Util.getStringBox(response.contentString)
                        if (text.contains("VERSION_NAME=")) {
                            body = text
                            break
                        }
                    } catch (e: Exception) {
                        Logs.w("Failed to fetch $url: ${e.message}")
                    }
                }
                // If no source matched, body stays null, nothing changes, and the blank check
                // below throws.
                if (!body.isNullOrBlank()) {
                    val props = Properties()
                    // Properties.load parses the key=value lines, and resolveFallbackVersion picks
                    // the value for the current channel.
                    props.load(StringReader(body))
                    val versionName = AboutContent.resolveFallbackVersion(props, targetIsPreview)
                    if (versionName.isNotBlank()) {
                        // The version gets a v prefix to match API tags, so a resolved 1.4.0
                        // becomes v1.4.0 for the tag, the name and the release URL.
                        latestTag = "v$versionName"
                        releaseName = "v$versionName"
                        releaseUrl = "https://github.com/example-dev/example-app/releases/tag/v$versionName"
                    }
                }
            }

            val resolvedTag = latestTag?.trim().orEmpty()
            val resolvedUrl = releaseUrl?.trim().orEmpty()

            // Throwing sends a missing tag or URL through the outer catch, so the user sees
            // showUpdateError instead of a result.
            if (resolvedTag.isBlank() || resolvedUrl.isBlank()) {
                throw IllegalStateException("无法获取版本信息，请检查网络或稍后重试")
            }

            val version = resolvedTag
            val name = releaseName?.trim()?.takeIf(String::isNotBlank) ?: version
            val currentVersion = "26.12.12"
            // An update is flagged only when compareVersionNames ranks the fetched tag above the
            // current build; an equal or older tag shows no update.
            val hasNewVersion = AboutContent.compareVersionNames(version, currentVersion) > 0
            val showDownload = false

            // The UI update is dispatched to the main thread because run executes in the caller's
            // context.
            runOnMainDispatcher {
                AboutContent.showUpdateResult(
                    content = content,
                    hasNewVersion = hasNewVersion,
                    isPreviewMode = targetIsPreview,
                    name = name,
                    showDownload = showDownload,
                    url = resolvedUrl,
                    version = version,
                )
            }
        } catch (e: Exception) {
            // Every failure, including the blank-data exception above, is logged first and then
            // reported on the main thread.
            Logs.w(e)
            runOnMainDispatcher {
                content.showUpdateError(e)
            }
        } finally {
            // runCatching keeps a failure in close from masking the result or error that was
            // already posted.
            runCatching { client.close() }
        }
    }
}
