/*
 * Adapts the dialog's show callback into a call to LandingIpBottomSheet.onDialogShown, passing the
 * dialog, the shared latestCard and latestState holders, the card size limits fixed at
 * construction, and the DialogInterface that was shown.
 */
package io.nekohasekai.sagernet.widget

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class LandingIpShowListener(
    private val dialog: BottomSheetDialog,
    private val latestCard: Ref.ObjectRef<*>,
    private val latestState: Ref.ObjectRef<*>,
    private val cardWidthPx: Float,
    private val maxCardHeightPx: Int,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        LandingIpBottomSheet.onDialogShown(
            dialog,
            latestCard,
            latestState,
            cardWidthPx,
            maxCardHeightPx,
            dialogInterface,
        )
    }
}
