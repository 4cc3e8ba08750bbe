/*
 * Pushes one live speed sample to the activity's stats bar, to the service's speed notification
 * and to every group list, so that each one shows the profile's current rates.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

internal suspend fun ConfigurationFragment.publishSpeedTestSample(
    txBytes: Long,
    rxBytes: Long,
    sample: SpeedTestSnapshot,
) {
    (activity as? MainActivity)?.binding?.stats?.updateSpeed(txBytes, rxBytes)
    // If the service call throws, the exception is ignored so the group lists still get the
    // sample.
    try {
        (activity as? MainActivity)?.connection?.service
            ?.postNotificationSpeed(
                SpeedDisplayData(
                    txBytes,
                    rxBytes,
                    txTotal = sample.uploadBytes,
                    rxTotal = sample.downloadBytes,
                )
            )
    } catch (_: Exception) {
    }
    adapter.groupFragments.values.forEach { fragment ->
        fragment.adapter?.updateSpeedTestLive(sample.profileId, sample)
    }
}
