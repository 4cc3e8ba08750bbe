/*
 * Builds the About screen: a version label that opens the releases page, a list of link rows, a
 * battery-optimization shortcut and a contributor cloud. The nested AboutContent fragment shows
 * rows for update checks and for core and module info. Its checkUpdate downloads a properties file
 * on the IO dispatcher, then switches to the main dispatcher to show either a toast or a dialog.
 * Helpers in its companion compare version names, vet release URLs and pick the best release from
 * a JSON array. Contributors come from a cache or a network refresh, and their avatars load in two
 * priority passes that feed both the cloud and any open detail sheet.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.databinding.LayoutAboutBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ui.about.ContributorCloudView
import io.nekohasekai.sagernet.ui.about.ContributorItem
import io.nekohasekai.sagernet.ui.about.ContributorRepository
import io.nekohasekai.sagernet.ui.about.addAboutLink
import io.nekohasekai.sagernet.ui.about.contributorBadge
import io.nekohasekai.sagernet.ui.about.showAboutSheet
import io.nekohasekai.sagernet.ui.about.showCoreDetails
import io.nekohasekai.sagernet.ui.motion.SmoothMotion
import io.nekohasekai.sagernet.widget.ListListener
import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.util.Properties
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import libcore.Libcore
import org.json.JSONArray

/**
 * ToolbarFragment inflates layout_about. onViewCreated wires every control, and onResume re-checks
 * the battery row each time the screen returns to the foreground.
 */
class AboutFragment : ToolbarFragment(R.layout.layout_about) {

    /**
     * Builds a centered vertical sheet holding a 72dp badge, the name in bold and, when present,
     * the role. The badge starts as whatever contributorBadge draws and is swapped for the
     * circular avatar as soon as a bitmap is available.
     */
    private fun showContributorDetailDialog(
        item: ContributorItem,
        index: Int,
        anchor: View,
        cloud: ContributorCloudView
    ) {
        val context = anchor.context
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The same size is used for the badge layout and for the circular bitmap, so the drawable
        // fills the badge exactly.
        val avatarSize = dp2px(72)
        val badge = contributorBadge(anchor, item, index, avatarSize)
        content.addView(badge, LinearLayout.LayoutParams(
            avatarSize,
            avatarSize
        ).apply {
            bottomMargin = dp2px(14)
        })
        content.addView(TextView(context).apply {
            text = item.name
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColorAttr(context, android.R.attr.textColorPrimary))
            gravity = Gravity.CENTER
        })
        // A blank role (empty or whitespace only) adds no row, so the sheet then shows just the
        // badge and the name.
        if (item.role.isNotBlank()) {
            content.addView(TextView(context).apply {
                text = item.role
                setPadding(0, dp2px(6), 0, 0)
                textSize = 14f
                setTextColor(getColorAttr(context, android.R.attr.textColorSecondary))
                gravity = Gravity.CENTER
            })
        }
        // If the cloud already holds this contributor's bitmap it is drawn at once. Otherwise the
        // listener below draws it when it arrives later.
        cloud.avatarFor(item)?.let { bitmap ->
            renderContributorAvatar(badge, avatarSize, bitmap)
        }
        // The cloud keeps a single avatar listener. Comparing with item filters out bitmaps for
        // other contributors that finish loading while this sheet is open.
        cloud.onAvatarReady = { contributor, bitmap ->
            if (contributor == item) renderContributorAvatar(badge, avatarSize, bitmap)
        }
        // Clearing the listener on dismiss stops later avatar loads from drawing into a badge
        // whose sheet is gone, and drops the cloud's reference to it.
        context.showAboutSheet(anchor, content).setOnDismissListener {
            cloud.onAvatarReady = null
        }
    }

    /**
     * Clears the badge text first so it does not draw over the photo, then sets a circle of the
     * given size, cropped from the bitmap, as the background.
     */
    private fun renderContributorAvatar(anchor: TextView, size: Int, bitmap: Bitmap) {
        anchor.text = ""
        anchor.background = BitmapDrawable(
            resources,
            ContributorRepository.createCircularBitmap(bitmap, size)
        )
    }

    /**
     * The root view is a bare vertical LinearLayout. Rows are appended in order: release check,
     * preview check, core version, and finally injected modules once their label is ready.
     */
    class AboutContent : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ) = LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val container = view as LinearLayout
            // Iterating false and then true puts the release row first. Only the release row gets
            // the current-channel subtitle; the preview row's subtitle is empty.
            for (preview in listOf(false, true)) {
                container.addAboutLink(
                    if (preview) R.drawable.ic_about_preview else R.drawable.ic_about_release,
                    getString(if (preview) R.string.check_update_preview else R.string.check_update_release),
                    if (preview) "" else getString(R.string.about_current_channel)
                ) { viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { AboutContentCheckUpdate(preview, this@AboutContent).run(this) } }
            }
            // versionBox returns multi-line text. The row shows the first line after its first
            // colon, trimmed, so "core: 1.2.3" shows "1.2.3". A first line with no colon is shown
            // whole. The full text goes to the details sheet.
            val core = Libcore.versionBox()
            container.addAboutLink(
                R.drawable.ic_about_core,
                getString(R.string.about_core),
                core.lineSequence().first().substringAfter(":", core.lineSequence().first()).trim()
            ) { showCoreDetails(it.context, it, core) }
            // The module label is awaited in the view lifecycle scope. This row is therefore
            // appended after the others, and it is never added if the view is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                container.addAboutLink(
                    R.drawable.ic_about_module,
                    getString(R.string.about_injected_modules),
                    HotPlugAssets.installedModulesLabel(),
                    iconChange = false
                )
            }
        }

        /**
         * A request failure shows a snackbar and ends the check. On success, the parsed properties
         * go to targetUpdateProvider on the main dispatcher. A null update means nothing newer
         * exists for the chosen channel and shows a toast; otherwise a dialog offers the download.
         */
        fun checkUpdate(preview: Boolean = false) {
            runOnIoDispatcher {
                val url = "https://raw.githubusercontent.com/example-dev/example-app/main/nb4a.properties"
                val httpClient = Libcore.newHttpClient().apply {
                    modernTLS()
                    keepAlive()
                }

                val response = try {
                    httpClient.newRequest().apply { setURL(url) }.execute()
                } catch (e: Exception) {
                    runCatching { httpClient.close() }
                    onMainDispatcher {
                        snackbar(e.readableMessage).show()
                    }
                    // Returning here skips parsing, so a failed request produces only the snackbar
                    // and no toast or dialog.
                    return@runOnIoDispatcher
                }
                val content = response.contentString
                val props = Properties()
                // Properties.load reads key=value lines from the body. The whole set is handed to
                // targetUpdateProvider unchanged.
                props.load(StringReader(content.value))
                runCatching { httpClient.close() }

                onMainDispatcher {
                    val provider = targetUpdateProvider(props)
                    val update = provider.fetchUpdate(preview)

                    if (update == null) {
                        Toast.makeText(
                            requireContext(),
                            R.string.check_update_latest,
                            Toast.LENGTH_SHORT
                        ).show()
                        return@onMainDispatcher
                    }

                    val builder = MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.check_update_result_title)
                        .setPositiveButton(R.string.check_update_result_dl) { _, _ ->
                            val contextA = requireContext()
                            try {
                                contextA.launchCustomTab(update.downloadUrl)
                            } catch (e: Exception) {
                                snackbar(e.readableMessage).show()
                            }
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                    // The fallback path shows only the version in a plain formatted string. The
                    // normal path renders the release notes as HTML.
                    if (update.isFallbackMetadata()) {
                        builder.setMessage(
                            getString(
                                R.string.check_update_cn_fallback,
                                update.asset.version
                            )
                        )
                    } else {
                        val html = update.releaseNotes
                        // The raw notes are inserted as a format argument into
                        // check_update_result, and the combined string is parsed as HTML once.
                        val message = HtmlCompat.fromHtml(
                            getString(
                                R.string.check_update_result,
                                update.asset.version, html
                            ), HtmlCompat.FROM_HTML_MODE_COMPACT
                        )
                        builder.setMessage(message)
                    }
                    val dialog = builder.show()
                    // Links in the message become tappable only when the message view, found after
                    // show(), gets a LinkMovementMethod. This is done only for the HTML
                    // release-notes message.
                    if (!update.isFallbackMetadata()) {
                        dialog.findViewById<TextView>(android.R.id.message)?.apply {
                            movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                }
            }
        }

        companion object {
            /**
             * Matches runs of digits; used to pull numbers out of pre-release suffixes.
             */
            private val numberRegex = Regex("\\d+")

            // Strips the app name prefix and a leading "v" from a version name
            private fun cleanVersion(version: String): String {
                return version.trim()
                    .replace(Regex("(?i)^Ownbox\\s*"), "")
                    .replace(Regex("(?i)^v"), "")
                    .trim()
            }

            /**
             * For example, "beta.2rc10" gives [2, 10]. A digit run too long for a Long is dropped
             * by toLongOrNull.
             */
            private fun extractNumbers(text: String): List<Long> =
                numberRegex.findAll(text).mapNotNull { it.value.toLongOrNull() }.toList()

            /**
             * Splits on dots only. A segment that is not purely numeric after trimming is dropped
             * rather than read as 0, so "1.x.3" gives [1, 3].
             */
            private fun extractVersionNumbers(version: String): List<Long> =
                version.split(".").mapNotNull { it.trim().toLongOrNull() }

            /**
             * These are case-insensitive substring checks, so "rc" also matches inside longer
             * words.
             */
            internal fun isPreKeyword(text: String): Boolean =
                text.contains("preview", true) || text.contains("beta", true)
                        || text.contains("alpha", true) || text.contains("rc", true)

            /**
             * All three URLs point to the same file path on different hosts. The timestamp query
             * makes each call's URLs distinct, so previously cached responses are not reused.
             */
            fun buildFallbackMetadataUrls(timestamp: Long): List<String> = listOf(
                "https://raw.githubusercontent.com/example-dev/example-app/main/nb4a.properties?t=$timestamp",
                "https://fastly.jsdelivr.net/gh/example-dev/example-app@main/nb4a.properties?t=$timestamp",
                "https://cdn.jsdelivr.net/gh/example-dev/example-app@main/nb4a.properties?t=$timestamp"
            )

            // Compares numeric parts first; a pre-release sorts below the matching stable version
            fun compareVersionNames(left: String, right: String): Int {
                val leftClean = cleanVersion(left)
                val rightClean = cleanVersion(right)
                // Only the part before the first hyphen is read as numbers. Missing parts count as
                // 0, so "1.2" equals "1.2.0". "1.10" beats "1.9" because 10 > 9.
                val leftParts = extractVersionNumbers(leftClean.substringBefore("-"))
                val rightParts = extractVersionNumbers(rightClean.substringBefore("-"))
                val maxParts = maxOf(leftParts.size, rightParts.size)
                for (i in 0 until maxParts) {
                    val leftValue = leftParts.getOrElse(i) { 0L }
                    val rightValue = rightParts.getOrElse(i) { 0L }
                    if (leftValue != rightValue) return if (leftValue > rightValue) 1 else -1
                }
                // A version counts as pre-release if it has a hyphen or a keyword. For example,
                // "1.2.0" vs "1.2.0-beta.1" returns 1 because only the right side is a
                // pre-release.
                val leftPre = leftClean.contains("-") || isPreKeyword(leftClean)
                val rightPre = rightClean.contains("-") || isPreKeyword(rightClean)
                if (!leftPre && rightPre) return 1
                if (leftPre && !rightPre) return -1
                // When both are pre-releases, the numbers after the first hyphen are compared:
                // "beta.2" vs "beta.10" gives -1. A keyword-only version without a hyphen has an
                // empty suffix, and therefore no numbers.
                if (leftPre && rightPre) {
                    val leftSuffix = leftClean.substringAfter("-", "")
                    val rightSuffix = rightClean.substringAfter("-", "")
                    val leftNumbers = extractNumbers(leftSuffix)
                    val rightNumbers = extractNumbers(rightSuffix)
                    val maxNumbers = maxOf(leftNumbers.size, rightNumbers.size)
                    for (i in 0 until maxNumbers) {
                        val leftValue = leftNumbers.getOrElse(i) { 0L }
                        val rightValue = rightNumbers.getOrElse(i) { 0L }
                        if (leftValue != rightValue) return if (leftValue > rightValue) 1 else -1
                    }
                    // When the numbers tie, the suffixes are compared as plain strings. compareTo
                    // may return any negative or positive Int, not just -1 or 1.
                    return leftSuffix.compareTo(rightSuffix)
                }
                return 0
            }

            // Only https links to the project's release pages on github.com are accepted
            fun isTrustedReleaseUrl(url: String): Boolean {
                // Input that does not parse as a URI returns false instead of throwing.
                val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
                // The null-tolerant equals means a URI with no scheme or host, such as a relative
                // path, fails here. Port -1 means no port was written.
                return uri.scheme.equals("https", true)
                        && uri.host.equals("github.com", true)
                        && uri.userInfo == null
                        && (uri.port == -1 || uri.port == 443)
                        && (uri.path?.startsWith("/example-dev/example-app/releases/") == true
                        || uri.path == "/example-dev/example-app/releases")
            }

            /**
             * The preview channel prefers PRE_VERSION_NAME and the stable channel prefers
             * LATEST_RELEASE_VERSION. Both fall back to VERSION_NAME, and to an empty string when
             * neither key exists.
             */
            fun resolveFallbackVersion(properties: Properties, preview: Boolean): String {
                return if (preview) {
                    (properties.getProperty("PRE_VERSION_NAME")
                        ?: properties.getProperty("VERSION_NAME") ?: "").trim()
                } else {
                    (properties.getProperty("LATEST_RELEASE_VERSION")
                        ?: properties.getProperty("VERSION_NAME") ?: "").trim()
                }
            }

            /**
             * If htmlUrl passes isTrustedReleaseUrl, it is returned as is. Otherwise a URL-encoded
             * tag builds a tag page URL. An empty tag, or one with a slash, backslash or "..",
             * yields the general releases page.
             */
            fun resolveTrustedReleaseUrl(htmlUrl: String?, tag: String?): String {
                val candidate = htmlUrl?.trim() ?: ""
                if (isTrustedReleaseUrl(candidate)) return candidate
                val safeTag = tag?.trim() ?: ""
                return if (safeTag.isNotEmpty() && !safeTag.contains('/')
                    && !safeTag.contains('\\') && !safeTag.contains("..")
                ) {
                    "https://github.com/example-dev/example-app/releases/tag/" +
                            URLEncoder.encode(safeTag, "UTF-8")
                } else {
                    "https://github.com/example-dev/example-app/releases"
                }
            }

            /**
             * Skips entries that are not objects, drafts and blank tags. It keeps only releases
             * whose pre-release status matches preview, then picks the highest tag by
             * compareVersionNames. Returns null if no entry qualifies.
             */
            fun selectBestRelease(releases: JSONArray, preview: Boolean): ReleaseCandidate? {
                var best: ReleaseCandidate? = null
                for (i in 0 until releases.length()) {
                    val release = releases.optJSONObject(i) ?: continue
                    if (release.optBoolean("draft", false)) continue
                    val tag = release.optString("tag_name").trim()
                    if (tag.isBlank()) continue
                    val name = release.optString("name").trim()
                    // A release counts as pre-release if it is flagged, or if its tag or name
                    // contains a keyword. Such a release never reaches the stable channel, even
                    // when unflagged.
                    val isPre = release.optBoolean("prerelease", false) || isPreKeyword(tag) || isPreKeyword(name)
                    if (isPre != preview) continue
                    val htmlUrl = resolveTrustedReleaseUrl(release.optString("html_url"), tag)
                    // The strict > keeps the earlier entry on a tie, so among equal versions the
                    // first in array order wins.
                    if (best == null || compareVersionNames(tag, best.tag) > 0) {
                        // The display name falls back to the tag when the name is blank.
                        best = ReleaseCandidate(tag, name.ifBlank { tag }, htmlUrl)
                    }
                }
                return best
            }

            /**
             * AboutContentCheckUpdate's outcome, handed to content's dialog or toast. The name is
             * the version shown, the tag the one the release page is resolved from; showDownload goes
             * to content as isCurrentlyPreview.
             */
            suspend fun showUpdateResult(
                content: AboutContent,
                hasNewVersion: Boolean,
                isPreviewMode: Boolean,
                name: String,
                showDownload: Boolean,
                url: String,
                version: String
            ) = content.showUpdateResult(
                hasNewVersion, isPreviewMode, name,
                showDownload, url, version
            )

            /**
             * htmlUrl always comes from resolveTrustedReleaseUrl, so it is either a checked
             * release link or one built from the project's releases path.
             */
            data class ReleaseCandidate(
                val tag: String,
                val displayName: String,
                val htmlUrl: String
            )
        }

    }

    /**
     * showLicenseDetails is launched in the view's lifecycle scope, so it is cancelled if the view
     * is destroyed.
     */
    private fun showLicense(view: View) {
        val context = view.context
        viewLifecycleOwner.lifecycleScope.launch {
            showLicenseDetails(context, view, this@AboutFragment)
        }
    }

    /**
     * Re-evaluated on every resume, so the battery row hides once the user grants the exemption in
     * system settings and comes back. Below API 23 the row is always hidden.
     */
    override fun onResume() {
        super.onResume()
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        requireView().findViewById<View>(R.id.about_battery)!!.isGone =
            Build.VERSION.SDK_INT < 23 || powerManager.isIgnoringBatteryOptimizations(app.packageName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LayoutAboutBinding.bind(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        toolbar.setTitle(R.string.menu_about)
        val aboutBackgroundColor = ContextCompat.getColor(requireContext(), R.color.about_page)
        toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.about_primary))
        view.setBackgroundColor(aboutBackgroundColor)
        view.findViewById<View>(R.id.appbar)!!.setBackgroundColor(aboutBackgroundColor)
        binding.aboutHeroVersion.text = SagerNet.appVersionNameForDisplay
        binding.aboutHeroVersion.setOnClickListener {
            requireContext().launchCustomTab("https://github.com/example-dev/example-app/releases")
        }
        // The entrance animation runs only on a fresh creation, not when restoring saved state,
        // and only when SmoothMotion is on. The logo grows from 91% scale and full transparency to
        // normal over 240 ms.
        if (savedInstanceState == null && SmoothMotion.isEnabled()) {
            binding.aboutLogo.apply {
                scaleX = 0.91f
                scaleY = 0.91f
                alpha = 0f
                animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(240).start()
            }
        }
        val links = binding.aboutLinks
        links.addAboutLink(
            R.drawable.ic_about_source,
            getString(R.string.about_source),
            "GitHub",
            iconChange = true
        ) {
            links.context.launchCustomTab("https://github.com/example-dev/example-app")
        }
        links.addAboutLink(
            R.drawable.ic_about_channel,
            getString(R.string.about_channel),
            iconChange = true
        ) {
            links.context.launchCustomTab("https://t.me/example_channel")
        }
        links.addAboutLink(
            R.drawable.ic_about_license,
            getString(R.string.about_license),
            getString(R.string.about_gpl)
        ) { showLicense(it) }
        // The update checks, the core version and the modules sit in AboutContent below the links.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.about_fragment_holder, AboutContent())
                .commitAllowingStateLoss()
        }
        // Opens the system prompt that asks the user to exempt this package from battery
        // optimization. onResume hides the row after the exemption is granted.
        binding.aboutBattery.setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.fromParts("package", app.packageName, null)
                )
            )
        }
        // A tap on a contributor opens the detail sheet. The index is passed through unchanged to
        // contributorBadge.
        binding.contributorsCloud.onContributorClick = { item, index, anchor ->
            showContributorDetailDialog(item, index, anchor, binding.contributorsCloud)
        }
        // The application context is used for cache, network and toast calls, so these coroutines
        // hold no reference to the Activity.
        val appContext = requireContext().applicationContext
        val lifecycleScope = viewLifecycleOwner.lifecycleScope
        // Set when the user presses refresh. The initial cache load then skips populating, so
        // older cached data cannot overwrite a newer refresh.
        val refreshTriggered = Ref.BooleanRef()
        // Holds the current avatar job, so each populate call cancels the previous pass before
        // starting its own.
        val contributorLoading = Ref.ObjectRef<Job>()

        binding.contributorsRefresh.setOnClickListener(
            AboutFragmentOnClickListener(refreshTriggered, binding, lifecycleScope, appContext, contributorLoading)
        )
        // Cached data is shown without a progress indicator or network call. Otherwise a network
        // refresh runs, and an empty result leaves the card as laid out. Errors here are only
        // logged.
        lifecycleScope.launch {
            val contributors = ContributorRepository.loadCached(appContext)
            // The cached data is used only when loadCached's result reports isInstance. In that
            // case the network is never contacted on open.
            if (contributors.isInstance()) {
                if (!refreshTriggered.element) populate(binding, contributorLoading, lifecycleScope, appContext, contributors.data, false)
                return@launch
            }
            binding.contributorsProgress.isVisible = true
            try {
                ContributorRepository.refresh(appContext).takeIf { it.isNotEmpty() }?.let {
                    populate(binding, contributorLoading, lifecycleScope, appContext, it, false)
                }
            } catch (error: Exception) {
                Logs.w("Load contributors", error)
            } finally {
                binding.contributorsProgress.isGone = true
                binding.contributorsRefresh.isVisible = true
            }
        }
    }

    companion object {
        /**
         * The number of contributors kept in their original order at the head of the cloud; the
         * rest are shuffled after them.
         */
        private const val PINNED_CONTRIBUTORS = 6

        // Hides the button and shows progress while the network refresh runs. Success repopulates
        // with forceRefresh set to true; failure logs and shows a toast. Either way, the button is
        // restored afterwards.
        @JvmStatic
        fun onUpdateCheckClick(
            refreshTriggered: Ref.BooleanRef,
            binding: LayoutAboutBinding,
            lifecycleScope: LifecycleCoroutineScope,
            appContext: Context,
            contributorLoading: Ref.ObjectRef<*>,
            view: View,
        ) {
            refreshTriggered.element = true
            binding.contributorsRefresh.isGone = true
            binding.contributorsProgress.isVisible = true
            lifecycleScope.launch {
                runCatching {
                    ContributorRepository.refresh(appContext)
                }.onSuccess { contributors ->
                    @Suppress("UNCHECKED_CAST")
                    populate(binding, contributorLoading as Ref.ObjectRef<Job>, lifecycleScope, appContext, contributors, true)
                }.onFailure { error ->
                    Logs.w("Refresh contributors", error)
                    Toast.makeText(
                        appContext,
                        R.string.about_contributors_unavailable,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                binding.contributorsProgress.isGone = true
                binding.contributorsRefresh.isVisible = true
            }
        }

        // Keeps the first contributors in place, shuffles the rest and loads avatars in two passes
        private fun populate(
            binding: LayoutAboutBinding,
            contributorLoading: Ref.ObjectRef<Job>,
            lifecycleScope: LifecycleCoroutineScope,
            appContext: Context,
            contributors: List<ContributorItem>,
            forceRefresh: Boolean,
        ) {
            // With 10 contributors, the first 6 keep their order and the remaining 4 are shuffled
            // anew on every call.
            val pinned = contributors.take(PINNED_CONTRIBUTORS)
            val tail = contributors.drop(PINNED_CONTRIBUTORS).toMutableList().apply { shuffle() }
            val rendered = pinned + tail
            // An empty list hides the whole contributors card.
            binding.contributorsCard.isVisible = rendered.isNotEmpty()
            binding.contributorsCloud.setContributors(rendered)
            contributorLoading.element?.cancel()
            // The job runs on the IO dispatcher inside the view lifecycle scope, so destroying the
            // view cancels all avatar loading.
            contributorLoading.element = lifecycleScope.launch(Dispatchers.IO) {
                val httpClient = ContributorRepository.newAvatarHttpClient()
                // Limits each pass to 8 avatar fetches at once, shared across all contributors.
                val permits = Semaphore(8)
                try {
                    // In each pass every contributor is fetched, but only avatars whose
                    // highPriorityAvatar equals the pass flag are pushed to the cloud.
                    // coroutineScope with joinAll makes the false pass start only after the true
                    // pass has finished, so high-priority avatars appear first.
                    for (priority in listOf(true, false)) {
                        coroutineScope {
                            val jobs = rendered.map { contributor ->
                                async {
                                    if (contributor.avatarUrl.isBlank()) return@async
                                    permits.withPermit {
                                        // Checked again after the permit is acquired, because the
                                        // job may have been cancelled while waiting in the queue.
                                        if (!isActive || contributor.avatarUrl.isBlank()) return@withPermit
                                        // A failed fetch becomes null and is skipped. Without
                                        // runCatching, an exception in one async would cancel the
                                        // whole coroutineScope and its sibling fetches.
                                        val avatar = runCatching {
                                            ContributorRepository.fetchAvatar(
                                                appContext,
                                                contributor,
                                                httpClient,
                                                forceRefresh
                                            )
                                        }.getOrNull()
                                        if (priority == contributor.highPriorityAvatar && avatar != null) {
                                            // The cloud view is updated on the main thread. A
                                            // contributor without a cache key only triggers a
                                            // redraw.
                                            withContext(Dispatchers.Main) {
                                                contributor.avatarCacheKey?.let { binding.contributorsCloud.putAvatar(it, avatar) }
                                                binding.contributorsCloud.invalidate()
                                            }
                                        }
                                    }
                                }
                            }
                            jobs.joinAll()
                        }
                    }
                } finally {
                    // Runs on normal completion and on cancellation alike. Any error from close is
                    // ignored.
                    runCatching { httpClient.close() }
                }
            }
        }
    }

}
