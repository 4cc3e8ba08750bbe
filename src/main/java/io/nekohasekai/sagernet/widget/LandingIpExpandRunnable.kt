/*
 * Runnable that, when run, passes the bottom sheet frame and its BottomSheetBehavior to
 * LandingIpBottomSheet.expand.
 */
package io.nekohasekai.sagernet.widget

import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

class LandingIpExpandRunnable(
    private val bottomSheet: FrameLayout,
    private val behavior: BottomSheetBehavior<FrameLayout>
) : Runnable {
    override fun run() {
        LandingIpBottomSheet.expand(bottomSheet, behavior)
    }
}
