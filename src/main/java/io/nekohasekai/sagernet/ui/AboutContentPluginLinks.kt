/*
 * Adds one About-list row for each installed plugin that declares a plugin id. Package scanning
 * and id lookup run on the IO dispatcher after the package cache finishes loading. The rows are
 * then built on the calling context, and tapping one opens the system app-details page for that
 * package.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.plugin.PluginManager
import io.nekohasekai.sagernet.ui.about.addAboutLink
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.plugin.Plugins

        internal suspend fun addPluginLinks(list: LinearLayout, content: AboutFragment.AboutContent) {
    val plugins = withContext(Dispatchers.IO) {
        val cache = PackageCache
        cache.awaitLoadSync()
        val result = mutableListOf<Pair<String, PackageInfo>>()
        // Only the first provider's metadata is read. Packages with no providers or a blank id are
        // skipped, and a lookup error skips just that package.
        for (pkg in cache.installedPluginPackages.values) {
            try {
                val providerId = pkg.providers?.firstOrNull()?.let {
                    PluginManager.loadString(it, "io.nekohasekai.sagernet.plugin.id")
                }
                if (!providerId.isNullOrBlank()) result.add(providerId to pkg)
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
        result
    }
    for ((pluginId, info) in plugins) {
        // The title joins the localized version label for the id with the provider display text,
        // and the subtitle shows versionName with a v prefix.
        val title = content.getString(R.string.version_x, pluginId) +
            " (${Plugins.displayExeProvider(info.packageName)})"
        addAboutLink(
            list, R.drawable.ic_baseline_nfc_24,
            title,
            "v${info.versionName}",
            true,
        ) {
            content.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", info.packageName, null),
                )
            )
        }
    }
}
