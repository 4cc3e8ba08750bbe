/*
 * Reports that no proxies were found, using a hardcoded message during search and the subscription
 * string resource otherwise.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Shows message when no proxies are found.
 */
internal fun showNoProxiesFound11(fragment: ConfigurationFragment, isSearching: Boolean) {
    if (isSearching) {
        fragment.safeSnackbar("未找到匹配的搜索结果")
    } else {
        fragment.safeSnackbar(R.string.no_proxies_found_in_subscription)
    }
}
