/*
 * Collects the profiles to TCP-ping and records their count on the dialog. These are either every
 * profile outside disabled groups or one group's profiles, optionally narrowed to given ids. It
 * then starts a configured number of IO workers that share one queue, waits for every job, and
 * closes the dialog on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.TcpPing
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.tcpPingMainJob(
    isAll: Boolean,
    group: ProxyGroup,
    targetProfileIds: Set<Long>?,
    test: ConfigurationFragment.TestDialog,
    testJobs: MutableList<Job>,
    tcpPing: TcpPing
) {

    // Disabled groups give no profiles in either branch; a null id set keeps everything, while an
    // empty set keeps nothing.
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
    // One worker per configured concurrency slot; with 0, no worker starts here, so the queue is
    // never drained and only earlier jobs are awaited.
    repeat(DataStore.connectionTestConcurrent) {
        testJobs.add(launch(Dispatchers.IO) {
            TcpPingWorker(profilesToTest, tcpPing, test)
        })
    }
    testJobs.joinAll()
    Logs.d("TcpPingTrace batch=finished profiles=${profiles.size}")
    runOnMainDispatcher {
        test.cancel()
    }
}
