/*
 * Shows one live speed-test sample: the byte rates go to the stats bar and the notification, and
 * the sample goes to every group fragment's adapter.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

/**
 * Main-thread helper: push a live progress snapshot to the stats bar,
 * the speed notification and every group fragment's adapter.
 */
suspend fun updateSpeedTestLive(
    fragment: ConfigurationFragment,
    txBytes: Long,
    rxBytes: Long,
    sample: SpeedTestSnapshot
) {
    (fragment.activity as? MainActivity)?.binding?.stats?.updateSpeed(txBytes, rxBytes)
    // Any exception from posting the notification is ignored, so the adapter updates below still
    // run.
    try {
        (fragment.activity as? MainActivity)?.let { main ->
            main.connection?.service?.postNotificationSpeed(
                SpeedDisplayData(
                    txRateProxy = txBytes,
                    rxRateProxy = rxBytes,
                    txTotal = sample.uploadBytes,
                    rxTotal = sample.downloadBytes
                )
            )
        }
    } catch (_: Exception) {
    }
    // All group fragments get the sample, and those without an adapter are skipped.
    fragment.adapter.groupFragments.values.forEach {
        it.adapter?.updateSpeedTestLive(sample.profileId, sample)
    }
}
