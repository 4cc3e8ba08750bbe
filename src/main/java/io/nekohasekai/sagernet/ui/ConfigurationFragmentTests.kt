/*
 * The profiles page's tests, started from its menu: URL test and TCP ping over the current page
 * (its group, or every group on the all-groups page) with the TestDialog, and the profile speed
 * test with its progress dialog (SpeedTestRun.kt). The dialogs' buttons cancel a test or send it
 * to a notification. Also the page's static handlers these dispatchers call.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import android.text.format.Formatter
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SpeedTestOutcome
import io.nekohasekai.sagernet.bg.proto.SpeedTestQueueRunner
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.bg.proto.TcpPing
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ui.ConfigurationFragment.TestDialog
import kotlinx.coroutines.Job
import libcore.Libcore

/** "12.5 MB/s" for a rate in bits per second. */
fun formatBitsPerSecond(context: Context, bitsPerSecond: Long): String =
    context.getString(R.string.speed_per_second, Formatter.formatFileSize(context, bitsPerSecond / 8))

/** URL test ([tcp] false) or TCP ping over the current page; one test at a time. */
fun ConfigurationFragment.startConnectionTest(tcp: Boolean, targetProfileIds: Set<Long>? = null) {
    if (DataStore.isRunningTest) {
        safeSnackbar(R.string.connection_test_running)
        return
    }
    val page = currentGroupFragment ?: return
    DataStore.isRunningTest = true
    val test = TestDialog(if (page.isAllGroupsTab) -2L else page.proxyGroup.id)
    val dialog = test.builder.show()
    test.dialog = dialog
    ConfigurationFragmentLambda34(test, dialog, getString(if (tcp) R.string.tcp_ping else R.string.url_test), 0)()
    val job = if (tcp) {
        val tcpPing = TcpPing((activity as? MainActivity)?.connection?.service)
        runOnDefaultDispatcher {
            tcpPingMainJob(page.isAllGroupsTab, page.proxyGroup, targetProfileIds, test, ArrayList(), tcpPing)
        }
    } else {
        ConfigurationFragment.startUrlTest(test, dialog, DataStore.connectionTestURL, this, targetProfileIds) as Job
    }
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { ConfigurationFragmentLambda33(test, job, dialog, 0)() }
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { ConfigurationFragmentLambda33(test, job, dialog, 1)() }
}

/** Speed test of the current page's profiles, one after another. */
fun ConfigurationFragment.startSpeedTest(targetProfileIds: Set<Long>? = null) {
    if (DataStore.isRunningTest) {
        safeSnackbar(R.string.connection_test_running)
        return
    }
    val page = currentGroupFragment ?: return
    DataStore.isRunningTest = true
    val binding = LayoutProgressListBinding.inflate(layoutInflater)
    val dialog = MaterialAlertDialogBuilder(requireContext())
        .setTitle(R.string.speed_test)
        .setView(binding.root)
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.connection_test_hide, null)
        .show()
    val runner = SpeedTestQueueRunner(SpeedTestSessionFactory)
    speedTestDialog = dialog
    speedTestRunner = runner
    binding.nowTesting.setText(R.string.speed_test_stage_pending)
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(ConfigurationFragmentLambda21(dialog, runner, this, 0))
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(ConfigurationFragmentLambda21(dialog, runner, this, 1))
    speedTestJob = runOnDefaultDispatcher {
        onMainDispatcher { resetSpeedTestProgress(binding) }
        runSpeedTest(page.isAllGroupsTab, page.proxyGroup, targetProfileIds, runner, dialog, binding)
    }
}

/** The profiles a test covers: one group's (none if it is disabled) or those of every enabled group, narrowed to [ids]. */
internal suspend fun ConfigurationFragment.resolveSpeedTestProfiles(isAll: Boolean, group: ProxyGroup, ids: Set<Long>?): List<ProxyEntity> {
    val profiles = if (isAll) {
        SagerDatabase.proxyDao.getAll().filterNot { DataStore.isGroupDisabled(it.groupId) }
    } else if (DataStore.isGroupDisabled(group.id)) {
        emptyList()
    } else {
        SagerDatabase.proxyDao.getByGroup(group.id)
    }
    return if (ids == null) profiles else profiles.filter { it.id in ids }
}

internal fun ConfigurationFragment.showNoProfilesToTest(dialog: AlertDialog) {
    dialog.dismiss()
    safeSnackbar(R.string.speed_test_no_profiles)
}

internal suspend fun ConfigurationFragment.showProfilesToTest(binding: LayoutProgressListBinding, profiles: List<ProxyEntity>) {
    updateSpeedTestProgress(binding, profiles)
    binding.nowTesting.text = profiles.first().displayName()
}

internal suspend fun ConfigurationFragment.updateSpeedDisplay(up: Long, down: Long, snapshot: SpeedTestSnapshot) {
    if (isAdded) publishSpeedTestSample(up, down, snapshot)
}

internal suspend fun ConfigurationFragment.showSpeedTestResult(snapshot: SpeedTestSnapshot, outcome: SpeedTestOutcome) {
    if (isAdded) publishSpeedTestResult(snapshot, outcome)
}

/** A failed run: the error goes onto the profile (status 3). */
internal suspend fun ConfigurationFragment.reportSpeedTestError(snapshot: SpeedTestSnapshot) {
    persistSpeedTestStatus(snapshot)
}

/** "name · stage · ↓ rate ↑ rate" for the dialog and the notification. */
internal fun ConfigurationFragment.formatSpeedTestSnapshot(snapshot: SpeedTestSnapshot): String {
    val context = context ?: return snapshot.stage
    val name = adapter.groupFragments.values.firstNotNullOfOrNull { it.adapter?.configurationList?.get(snapshot.profileId) }
        ?.displayName() ?: SagerDatabase.proxyDao.getById(snapshot.profileId)?.displayName().orEmpty()
    val stage = when (snapshot.stage) {
        Libcore.SpeedTestStageLatency -> getString(R.string.speed_test_stage_latency)
        Libcore.SpeedTestStageDownload -> getString(R.string.speed_test_stage_download)
        Libcore.SpeedTestStageUpload -> getString(R.string.speed_test_stage_upload)
        Libcore.SpeedTestStageComplete -> getString(R.string.speed_test_stage_complete)
        Libcore.SpeedTestStageCancelled -> getString(R.string.speed_test_stage_cancelled)
        Libcore.SpeedTestStageError -> snapshot.error
        else -> getString(R.string.speed_test_stage_pending)
    }
    return getString(
        R.string.speed_test_line, name, stage,
        formatBitsPerSecond(context, snapshot.downloadBitsPerSecond), formatBitsPerSecond(context, snapshot.uploadBitsPerSecond),
    )
}

/** Dialog title and first line of a URL test or TCP ping. */
fun ConfigurationFragment.Companion.showTestTitle(test: TestDialog, dialog: AlertDialog, title: String): Any? {
    dialog.setTitle(title)
    test.binding.nowTesting.setText(R.string.connection_test_testing)
    test.binding.progress.text = "0 / 0"
    return Unit
}

/** Starts the URL test of the dialog's profiles (all of the page, or [targetProfileIds]) against [url]; the job. */
fun ConfigurationFragment.Companion.startUrlTest(
    test: TestDialog, dialog: AlertDialog, url: String, fragment: ConfigurationFragment, targetProfileIds: Set<Long>? = null,
): Any? {
    val page = fragment.currentGroupFragment ?: return null
    val service = (fragment.activity as? MainActivity)?.connection?.service
    return runOnDefaultDispatcher {
        urlTestMainJob(page.isAllGroupsTab, page.proxyGroup, targetProfileIds, test, ArrayList(), url, service)
    }
}

/** The test dialog's cancel button: the test stops, results so far stay. */
fun ConfigurationFragment.Companion.cancelTest(test: TestDialog, job: Job, dialog: AlertDialog): Any? {
    test.dialogStatus.set(2)
    job.cancel()
    dialog.dismiss()
    test.cancel()
    return Unit
}

/** The test dialog's hide button: the test goes on in a notification. */
fun ConfigurationFragment.Companion.hideTest(test: TestDialog, job: Job, dialog: AlertDialog): Any? {
    test.dialogStatus.set(1)
    dialog.dismiss()
    val context = dialog.context
    test.notification = TestNotification(context, context.getString(R.string.connection_test), TestNotification.ID_CONNECTION_TEST).apply {
        updateNotification(test.finishedN.get(), test.proxyN, false)
    }
    return Unit
}

/** A failed test: status 3 with the error. */
fun ConfigurationFragment.Companion.markTestFailed(entity: ProxyEntity, e: Exception): Any? {
    entity.status = 3
    entity.error = e.readableMessage
    return Unit
}

/** A test that needs a plugin that is not installed: status 2. */
fun ConfigurationFragment.Companion.markPluginMissing(entity: ProxyEntity, e: Exception): Any? {
    entity.status = 2
    entity.error = e.readableMessage
    return Unit
}

/** The speed-test dialog's cancel button. */
fun ConfigurationFragment.Companion.cancelSpeedTest(dialog: AlertDialog, runner: SpeedTestQueueRunner<*>, fragment: ConfigurationFragment, view: View) {
    runner.cancel()
    fragment.speedTestJob?.cancel()
    runOnMainDispatcher {
        fragment.dismissSpeedTestDialog(dialog)
        fragment.finishSpeedTest(dialog)
    }
}

/** The speed-test dialog's hide button: the test goes on in a notification. */
fun ConfigurationFragment.Companion.hideSpeedTest(dialog: AlertDialog, runner: SpeedTestQueueRunner<*>, fragment: ConfigurationFragment, view: View) {
    val context = dialog.context
    fragment.speedTestHidden = true
    fragment.speedTestNotification = TestNotification(context, context.getString(R.string.speed_test), TestNotification.ID_SPEED_TEST)
    dialog.dismiss()
}
