/*
 * Shows one sample's formatted line in the notification. When the fragment is attached and the
 * test view is not hidden, it also shows the line in the dialog's text and progress bar.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.bg.proto.SpeedTestRunnerKt.completedSpeedTestCount
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding

internal suspend fun ConfigurationFragment.reportSpeedTestProgress(
    sample: SpeedTestSnapshot,
    numDone: Int,
    countTotal: Int,
    binding: LayoutProgressListBinding,
) {
    val line = formatSpeedTestSnapshot(sample)
    // The notification counts numDone plus one, while the bar uses the count from
    // completedSpeedTestCount, which also receives sample.done.
    speedTestNotification?.updateNotification(
        numDone + 1,
        countTotal,
        false,
        line,
    )
    if (!speedTestHidden && isAdded) {
        val displayProgress = completedSpeedTestCount(numDone, countTotal, sample.done)
        binding.nowTesting.text = line
        binding.progress.text = "${displayProgress} / ${countTotal}"
        binding.progressLinear.setProgressCompat(displayProgress, true)
    }
}
