/*
 * Hands a finished test's outcome to every open group list, keyed by the sample's profile id.
 * Groups without an adapter are skipped.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SpeedTestOutcome
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

internal suspend fun ConfigurationFragment.publishSpeedTestResult(
    sample: SpeedTestSnapshot,
    outcome: SpeedTestOutcome,
) {
    adapter.groupFragments.values.forEach { fragment ->
        fragment.adapter?.updateSpeedTestResult(sample.profileId, outcome)
    }
}
