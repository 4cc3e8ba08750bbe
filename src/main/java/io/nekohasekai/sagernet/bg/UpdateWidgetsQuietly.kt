/*
 * Refreshes the home-screen widgets and swallows any failure, so callers never see an exception.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider

fun updateWidgetsQuietly() {
    runCatching {
        OwnBoxWidgetProvider.updateWidgets(SagerNet.application)
    }
}
