/*
 * The port picker both port badges of IperfActivity open: a number dialog bounded to 1..65535 that
 * sets the port, shows it on the client's badge and refreshes the server card.
 */
package io.nekohasekai.sagernet.ui

import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.ToolboxUiHelper

internal fun IperfActivity.showPortPicker() {
    if (clientRunning || serverRunning) return
    ToolboxUiHelper.showNumberInputDialog(
        this,
        getString(R.string.toolbox_port_hint),
        "1 - 65535",
        port,
        1,
        65535,
    ) { value ->
        port = value
        findViewById<TextView>(R.id.iperfPortBadge)?.text = ":$port"
        refreshServerCard()
    }
}
