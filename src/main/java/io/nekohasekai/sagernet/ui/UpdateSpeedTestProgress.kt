/*
 * Resets the progress widgets before a speed test: the bar's maximum becomes the profile count,
 * and both the bar and the label start at zero, for example "0 / 5" for five profiles.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding

/**
 * Helper: stamp the initial progress bar state on the main thread.
 */
suspend fun updateSpeedTestProgress(
    progressBinding: LayoutProgressListBinding,
    profiles: List<ProxyEntity>
) {
    progressBinding.progressLinear.max = profiles.size
    progressBinding.progressLinear.setProgressCompat(0, false)
    progressBinding.progress.text = "0 / ${profiles.size}"
}
