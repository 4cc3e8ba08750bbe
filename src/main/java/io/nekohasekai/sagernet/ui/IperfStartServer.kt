/*
 * Starts an iperf server through Libcore and forwards parsed state updates to the activity on the
 * main thread. On success it records the returned port; on failure it clears the running flag and
 * shows a toast.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import libcore.Libcore

internal suspend fun IperfActivity.startIperfServer(paramsJson: String) {
    val stateCallback = IperfActivityCallbacks(this, 0)
    val serverInfo = ToolboxModels.parseIperfServerInfo(Libcore.startIperfServer(paramsJson, stateCallback))
    onMainDispatcher {
        if (isFinishing || isDestroyed) return@onMainDispatcher
        // Success needs a parsed reply with a blank error. A null (unparseable) reply goes to the
        // error branch.
        if (serverInfo != null && serverInfo.error.isBlank()) {
            port = serverInfo.port
            refreshServerCard()
        } else {
            serverRunning = false
            // Only the "port-in-use" error gets a specific message. Any other error, or a null
            // reply, shows the generic network message.
            Toast.makeText(
                this@startIperfServer,
                if (serverInfo?.error == "port-in-use") getString(R.string.toolbox_iperf_error_port_in_use) else getString(R.string.toolbox_error_network),
                Toast.LENGTH_SHORT,
            ).show()
        }
        updateActionButtonUi()
    }
}
