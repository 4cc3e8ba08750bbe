/*
 * Copies exported links to the primary clipboard, then confirms with a snackbar stating the
 * profile count.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Shows confirmation that profiles were exported to clipboard.
 */
internal fun showExportedToClipboard(
    links: String,
    profiles: List<ProxyEntity>,
    isSearching: Boolean,
    isAll: Boolean,
    fragment: ConfigurationFragment
) {
    SagerNet.trySetPrimaryClip(links)
    
    // Search wording takes precedence over isAll; otherwise the message distinguishes all profiles
    // from the current group only.
    val message = when {
        isSearching -> "已将 ${profiles.size} 个搜索结果导出到剪贴板"
        isAll -> "已将全部 ${profiles.size} 个配置导出到剪贴板"
        else -> "已将本组 ${profiles.size} 个配置导出到剪贴板"
    }
    
    fragment.safeSnackbar(message)
}
