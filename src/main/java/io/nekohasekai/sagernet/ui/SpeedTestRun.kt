/*
 * Runs a speed test over a set of proxy profiles from the configuration screen and sends each
 * profile's progress to a progress dialog, a notification and the database. runSpeedTest resolves
 * the profiles and passes them to the queue runner. For each snapshot the runner emits,
 * onSpeedTestSnapshot converts the rates, stores any finished result and updates the dialog and
 * notification. However the run ends, the finally block zeroes the live speed display and clears
 * the fragment's speed-test fields.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SpeedTestOutcome
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.proto.SpeedTestQueueRunner
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.bg.proto.SpeedTestRunnerKt.completedSpeedTestCount
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import java.util.concurrent.CancellationException

internal suspend fun ConfigurationFragment.runSpeedTest(
    isAll: Boolean,
    group: ProxyGroup,
    targetProfileIds: Set<Long>?,
    runner: SpeedTestQueueRunner<ProxyEntity>,
    dialog: AlertDialog,
    binding: LayoutProgressListBinding,
) {
    try {
        val profiles = resolveSpeedTestProfiles(isAll, group, targetProfileIds)

        // With no profiles the dialog shows a message and the function returns, but the finally
        // block below still runs and resets the shared state.
        if (profiles.isEmpty()) {
            onMainDispatcher { showNoProfilesToTest(dialog) }
            return
        }
        onMainDispatcher { showProfilesToTest(binding, profiles) }

        // Suspends until the runner has gone through every profile, and passes a zero-based index
        // with each snapshot.
        runner.run(profiles) { index, total, snapshot ->
            onSpeedTestSnapshot(binding, index, total, snapshot)
        }

        onMainDispatcher { dialog.dismiss() }
    } catch (_: CancellationException) {
        // On cancellation the dialog is left open with a cancelled message, written only if it is
        // visible and the fragment is still attached.
        runOnMainDispatcher {
            if (!speedTestHidden && isAdded) {
                binding.nowTesting.text = getString(R.string.speed_test_stage_cancelled)
            }
        }
    } finally {
        // Clear the live speed display and reload the profile lists
        runOnMainDispatcher {
            (activity as? MainActivity)?.binding?.stats?.updateSpeed(0L, 0L)
            // Any exception from the service call is swallowed, so the per-group live rows are
            // still cleared and reloaded below.
            try {
                (activity as? MainActivity)?.connection?.service?.postNotificationSpeed(
                    SpeedDisplayData(0L, 0L, 0L, 0L, 0L, 0L)
                )
            } catch (_: Exception) {
            }
            for (fragment in adapter.groupFragments.values) {
                fragment.adapter?.clearSpeedTestLive()
                fragment.adapter?.reloadProfiles()
            }
        }
        // These resets sit outside the main-dispatcher block, and DataStore.isRunningTest is
        // cleared last, after every speed-test reference on the fragment.
        speedTestNotification?.updateNotification(0, 0, true)
        speedTestNotification = null
        speedTestDialog = null
        speedTestHidden = false
        speedTestRunner = null
        speedTestJob = null
        DataStore.isRunningTest = false
    }
}

internal fun ConfigurationFragment.onSpeedTestSnapshot(
    binding: LayoutProgressListBinding,
    index: Int,
    total: Int,
    snapshot: SpeedTestSnapshot,
) {
    // bits per second to bytes per second
    val downBytesPerSecond = snapshot.downloadBitsPerSecond / 8
    // Integer division drops the remainder, so 8,000,007 bits per second becomes 1,000,000 bytes
    // per second.
    val upBytesPerSecond = snapshot.uploadBitsPerSecond / 8
    runOnMainDispatcher {
        updateSpeedDisplay(upBytesPerSecond, downBytesPerSecond, snapshot)
    }

    // A null outcome means the snapshot holds no finished result, and an error is then reported
    // only if the snapshot is done and its error is non-blank.
    val outcome = SpeedTestOutcome.completedOrNull(
        snapshot.mode,
        snapshot.stage,
        snapshot.done,
        snapshot.cancelled,
        snapshot.error,
        snapshot.downloadBitsPerSecond,
        snapshot.uploadBitsPerSecond,
    )
    if (outcome != null) {
        DataStore.recordProfileSpeedTestTimestamp(snapshot.profileId)
        // The result is shown only if the update changed at least one row for this profile id.
        if (SagerDatabase.proxyDao.updateSpeedTestResult(
                snapshot.profileId,
                outcome.mode,
                outcome.downloadBitsPerSecond,
                outcome.uploadBitsPerSecond,
            ) > 0
        ) {
            runOnMainDispatcher { showSpeedTestResult(snapshot, outcome) }
        }
    } else if (snapshot.done && snapshot.error.isNotBlank()) {
        runOnDefaultDispatcher { reportSpeedTestError(snapshot) }
    }

    runOnMainDispatcher {
        val stageText = formatSpeedTestSnapshot(snapshot)
        // The notification shows the one-based position index + 1, while the dialog counts through
        // completedSpeedTestCount, which also takes snapshot.done into account.
        speedTestNotification?.updateNotification(index + 1, total, false, stageText)
        if (!speedTestHidden && isAdded) {
            val completed = completedSpeedTestCount(index, total, snapshot.done)
            binding.nowTesting.text = stageText
            binding.progress.text = "$completed / $total"
            binding.progressLinear.setProgressCompat(completed, true)
        }
    }
}
