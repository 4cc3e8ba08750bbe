/*
 * Resets every core connection, clears the cached landing IP and stops the running profile, then
 * confirms the reset to the user.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.clearCache
import libcore.Libcore
import moe.landaro.nb4a.utils.Util

suspend fun BaseService.Data.resetAllConnections(ctx: Context) {
    // A failing core reset is only logged, so the cache clear and the runner stop still run.
    try {
        Libcore.resetAllConnections(true)
    } catch (e: Throwable) {
        Logs.w(e)
    }
    // Drop the cached landing IP.
    LandingIpManager.clearCache(true)
    // Tear down the currently-running profile entirely.
    service.stopRunner(true)
    // Collapsing the status bar and showing the toast are UI work, so both run on the main
    // dispatcher.
    runOnMainDispatcher {
        Util.collapseStatusBar(ctx)
        Toast.makeText(
            ctx,
            ctx.getString(R.string.reset_connections_done),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
