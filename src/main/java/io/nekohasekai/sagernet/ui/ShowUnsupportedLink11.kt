/*
 * Shows a fixed snackbar when no profile can be exported as a standard share link.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Shows an error when attempting to export incompatible share links.
 */
internal fun showUnsupportedLink11(fragment: ConfigurationFragment) {
    fragment.safeSnackbar("当前没有支持标准链接导出的节点")
}
