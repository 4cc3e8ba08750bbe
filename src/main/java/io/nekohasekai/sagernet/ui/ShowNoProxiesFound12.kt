/*
 * Reports an empty result: a hardcoded message when searching, else the localized
 * no-proxies-in-subscription string resource.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Shows message when no proxies are found.
 */
internal fun showNoProxiesFound12(fragment: ConfigurationFragment, isSearching: Boolean) {
    if (isSearching) {
        fragment.safeSnackbar("未找到匹配的搜索结果")
    } else {
        fragment.safeSnackbar(R.string.no_proxies_found_in_subscription)
    }
}
