/*
 * The update source behind the About screen's check: the release metadata (nb4a.properties) that
 * AboutContent.checkUpdate downloads. fetchUpdate reads the channel's version from it and returns
 * an update only when that version is newer than the running build; the release page of that
 * version is where the download button leads.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.BuildConfig
import java.util.Properties

internal class UpdateProvider(private val properties: Properties) {

    class Asset(val version: String)

    class Update(val asset: Asset, val downloadUrl: String, val releaseNotes: String) {
        /** Built from the metadata file alone, so there are no release notes to show. */
        fun isFallbackMetadata() = releaseNotes.isBlank()
    }

    fun fetchUpdate(preview: Boolean): Update? {
        val version = AboutFragment.AboutContent.resolveFallbackVersion(properties, preview)
        if (version.isBlank()) return null
        if (AboutFragment.AboutContent.compareVersionNames(version, BuildConfig.VERSION_NAME) <= 0) return null
        return Update(Asset(version), AboutFragment.AboutContent.resolveTrustedReleaseUrl(null, "v$version"), "")
    }
}

internal fun targetUpdateProvider(properties: Properties) = UpdateProvider(properties)
