/*
 * Enabled from creation; every back press calls close with the host and overlay.
 */
package io.nekohasekai.sagernet.ui

import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback

internal class BackPressCallback(
    private val host: FrameLayout,
    private val overlay: FrameLayout,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        close(host, overlay)
    }
}
