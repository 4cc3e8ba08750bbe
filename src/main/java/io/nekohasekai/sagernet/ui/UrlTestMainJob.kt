/*
 * Runs URL latency tests over a chosen set of profiles and stores each result. Profiles are
 * selected as for a group or whole-database test and counted on the dialog. They go into one
 * concurrent queue that a configured number of IO workers drain, each worker with its own UrlTest.
 * Every result is written to the database, posted and shown on the dialog, and the dialog is
 * closed on the main thread once all jobs finish.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.plugin.PluginManager
import io.nekohasekai.sagernet.widget.OwnBoxWidgetProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.urlTestMainJob(
    isAll: Boolean,
    group: ProxyGroup,
    targetProfileIds: Set<Long>?,
    test: ConfigurationFragment.TestDialog,
    testJobs: MutableList<Job>,
    targetUrl: String,
    service: ISagerNetService?
) {

    val profiles = if (isAll) {
        SagerDatabase.proxyDao.getAll().filterNot { DataStore.isGroupDisabled(it.groupId) }
    } else {
        if (DataStore.isGroupDisabled(group.id)) {
            emptyList()
        } else {
            SagerDatabase.proxyDao.getByGroup(group.id)
        }
    }.let { profiles ->
        if (targetProfileIds == null) profiles else profiles.filter { it.id in targetProfileIds }
    }.also { test.proxyN = it.size }

    val profilesToTest = ConcurrentLinkedQueue(profiles)
    Logs.d("URLTestTrace batch=loaded profiles=${profiles.size}")
    repeat(DataStore.connectionTestConcurrent) { worker ->
        testJobs.add(launch(Dispatchers.IO) {
            // Built once per worker and reused for every profile that worker polls.
            val bean = UrlTest(targetUrl, service)

            while (isActive) {
                // poll is atomic, so each profile goes to exactly one worker; an empty queue ends
                // this worker.
                val profile = profilesToTest.poll() ?: break
                // Status 0 marks the profile as pending; afterwards success sets 1, a missing
                // plugin 2 and any other failure 3.
                profile.status = 0
                Logs.d(
                    "URLTestTrace batch=dispatch worker=$worker " +
                            "profileId=${profile.id} profile=${profile.displayName()} " +
                            "isCurrent=${profile.id == DataStore.currentProfile}"
                )
                try {
                    val timeoutMillis = bean.totalTimeoutMillis(profile)
                    // The whole test is bounded by the bean's per-profile total; a null from
                    // withTimeoutOrNull becomes a TimeoutException so it is recorded as status 3
                    // like other failures.
                    val ping = withTimeoutOrNull(timeoutMillis) {
                        bean.doTest(profile)
                    } ?: throw TimeoutException("URL test timeout")
                    profile.status = 1
                    profile.ping = ping
                    profile.error = null
                    Logs.d("URLTest ${profile.displayName()}: done, ping=${ping}ms")
                } catch (e: PluginManager.PluginNotFoundException) {
                    profile.status = 2
                    profile.error = e.readableMessage
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    profile.status = 3
                    profile.error = e.readableMessage
                    Logs.w(
                        "URLTestTrace batch=result worker=$worker " +
                                "profileId=${profile.id} profile=${profile.displayName()} " +
                                "failed error=${e.readableMessage}"
                    )
                }
                // A cancelled batch stops here, so a result from an interrupted test never reaches
                // the database or the dialog.
                if (!isActive) break
                // Persistence errors are only logged, so one failed write neither stops the worker
                // nor skips the dialog update.
                try {
                    SagerDatabase.proxyDao.updatePingResult(
                        profile.id,
                        profile.status,
                        profile.ping,
                        profile.error
                    )
                    DataStore.recordProfileTestTimestamp(profile.id)
                    // Widgets are refreshed only when the tested profile is the selected one.
                    if (profile.id == DataStore.selectedProxy) {
                        OwnBoxWidgetProvider.updateWidgets(SagerNet.application)
                    }
                    ProfileManager.postUpdate(profile, false)
                } catch (e: Exception) {
                    Logs.w(e)
                }
                test.update(profile)
            }
        })
    }
    // Waits on every job in the shared list, including any added before this call.
    testJobs.joinAll()
    Logs.d("URLTestTrace batch=finished profiles=${profiles.size}")
    runOnMainDispatcher {
        test.cancel()
    }
}
