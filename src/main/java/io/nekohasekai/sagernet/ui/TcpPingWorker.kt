/*
 * One TCP-ping worker: polls profiles from the shared queue until it is empty, pings each within
 * TcpPing's budget and stores the result on the profile (status 1 with the latency; the failures through
 * ConfigurationFragmentLambda19: 2 for a missing plugin, 3 with the error), then shows it on the dialog.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.proto.TcpPing
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.plugin.PluginManager
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Several workers may poll the same ConcurrentLinkedQueue; poll hands each profile to exactly one
 * of them, and a worker stops when the queue is drained (poll returns null) or its scope is no
 * longer active.
 */
suspend fun CoroutineScope.TcpPingWorker(
    profilesToTest: ConcurrentLinkedQueue<ProxyEntity>,
    tcpPing: TcpPing,
    test: ConfigurationFragment.TestDialog,
) {
    while (isActive) {
        val profile = profilesToTest.poll() ?: break
        // The previous status is cleared before the attempt; each branch below writes the new one.
        profile.status = 0
        try {
            // withTimeoutOrNull gives null when the budget runs out, and that null becomes a
            // TimeoutException so it takes the generic failure branch and gets logged.
            val result = withTimeoutOrNull(tcpPing.totalTimeoutMillis(profile)) {
                tcpPing.doTest(profile)
            } ?: throw TimeoutException("TCP ping timeout")
            profile.status = 1
            profile.ping = result as Int
            profile.error = null
        } catch (e: PluginManager.PluginNotFoundException) {
            ConfigurationFragmentLambda19(1)(profile, e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ConfigurationFragmentLambda19(0)(profile, e)
            Logs.w("TcpPingTrace profileId=${profile.id} failed error=${e.readableMessage}")
        }
        // A worker cancelled during the test skips storing and showing this profile's result.
        if (!isActive) break
        try {
            // A failing write is only logged, so one bad profile does not end the worker, and the
            // dialog below is still updated.
            SagerDatabase.proxyDao.updatePingResult(profile.id, profile.status, profile.ping, profile.error)
            DataStore.recordProfileTestTimestamp(profile.id)
            // Widgets are refreshed only when the pinged profile is the selected one.
            if (profile.id == DataStore.selectedProxy) {
                OwnBoxWidgetProvider.updateWidgets(SagerNet.application)
            }
            ProfileManager.postUpdate(profile, false)
        } catch (e: Exception) {
            Logs.w(e)
        }
        test.update(profile)
    }
}
