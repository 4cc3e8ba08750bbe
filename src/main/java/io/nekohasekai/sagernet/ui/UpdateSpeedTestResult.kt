/*
 * Sends a finished speed-test outcome, keyed by the sample's profile id, to every group fragment's
 * adapter, skipping fragments that have no adapter.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SpeedTestOutcome
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

/**
 * Main-thread helper: apply a final speed-test result to every group fragment's adapter.
 */
suspend fun updateSpeedTestResult(
    fragment: ConfigurationFragment,
    sample: SpeedTestSnapshot,
    outcome: SpeedTestOutcome
) {
    fragment.adapter.groupFragments.values.forEach {
        it.adapter?.updateSpeedTestResult(sample.profileId, outcome)
    }
}
