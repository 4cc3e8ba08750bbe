/*
 * Forwards a click to LandingIpBottomSheet.onAddressClick when mode is 0, or to onAddressLongClick
 * otherwise. The primary constructor leaves mode at 1, and the secondary one sets it to 0.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.View
import kotlin.jvm.internal.Ref

class LandingIpCopyClickListener(
    private val activity: Activity,
    private val ref: Ref.ObjectRef<*>,
) : View.OnClickListener {
    private var mode: Int = 1

    /**
     * This constructor takes the same two values in reversed order, and that order alone decides
     * which handler a listener gets.
     */
    constructor(ref: Ref.ObjectRef<*>, activity: Activity) : this(activity, ref) {
        this.mode = 0
    }

    override fun onClick(view: View) {
        when (this.mode) {
            0 -> LandingIpBottomSheet.onAddressClick(
                this.activity,
                this.ref,
                view
            )

            else -> LandingIpBottomSheet.onAddressLongClick(
                this.activity,
                this.ref,
                view
            )
        }
    }
}
