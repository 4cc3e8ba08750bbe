package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.safeSnackbar

fun ConfigurationFragment.showNoProxiesInClipboard() {
    safeSnackbar(R.string.no_proxies_found_in_clipboard)
}
