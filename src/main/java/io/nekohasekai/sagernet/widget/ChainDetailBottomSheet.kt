/*
 * The chain detail sheet's handlers that the shared dispatchers of this package call: its close
 * button and its dismissal, which stops the lookups it started.
 */
package io.nekohasekai.sagernet.widget

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

object ChainDetailBottomSheet {

    @JvmStatic
    fun onCloseClick(dialog: BottomSheetDialog, view: View?) {
        dialog.dismiss()
    }

    @JvmStatic
    fun onChainDetailDismiss(
        dialogInterface: DialogInterface, firstJob: Ref.ObjectRef<*>, secondJob: Ref.ObjectRef<*>, scope: CoroutineScope,
    ) {
        (firstJob.element as? Job)?.cancel()
        (secondJob.element as? Job)?.cancel()
        scope.cancel()
    }
}
