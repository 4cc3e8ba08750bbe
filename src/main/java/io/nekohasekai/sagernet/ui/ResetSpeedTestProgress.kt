/*
 * Empties the progress bar and its label, setting max to one first so that progress zero is shown
 * without animation.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding

internal suspend fun ConfigurationFragment.resetSpeedTestProgress(
    binding: LayoutProgressListBinding,
) {
    binding.progressLinear.max = 1
    binding.progressLinear.setProgressCompat(0, false)
    binding.progress.text = "0 / 1"
}
