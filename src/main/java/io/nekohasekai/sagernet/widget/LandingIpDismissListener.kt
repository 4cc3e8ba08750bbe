/*
 * Passes a dialog dismissal on to a dismiss handler, together with the shared IP and score Ref
 * boxes and the coroutine scope. The primary constructor leaves mode 0 and routes to
 * LandingIpBottomSheet.onLandingIpDismiss. The secondary constructor, which takes scope first,
 * sets mode 1 and routes to ChainDetailBottomSheet.onChainDetailDismiss.
 */
package io.nekohasekai.sagernet.widget

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope as ContextScope

// Shared by the landing IP sheet (mode 0) and the chain detail sheet (mode 1).
class LandingIpDismissListener(
    private val ipRef: Ref.ObjectRef<*>,
    private val scoreRef: Ref.ObjectRef<*>,
    private val scope: ContextScope,
) : DialogInterface.OnDismissListener {
    private var mode: Int = 0

    /**
     * Only the parameter order sets this constructor apart from the primary one.
     */
    constructor(
        scope: ContextScope,
        ipRef: Ref.ObjectRef<*>,
        scoreRef: Ref.ObjectRef<*>
    ) : this(ipRef, scoreRef, scope) {
        this.mode = 1
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        when (this.mode) {
            0 -> LandingIpBottomSheet.onLandingIpDismiss(
                dialogInterface,
                this.ipRef,
                this.scoreRef,
                this.scope
            )

            else -> ChainDetailBottomSheet.onChainDetailDismiss(
                dialogInterface,
                this.ipRef,
                this.scoreRef,
                this.scope
            )
        }
    }
}
