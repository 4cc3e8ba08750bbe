/*
 * Sends a click to LandingIpBottomSheet.onApplyIpClick when mode is 0, or to onCancelIpClick for
 * any other value. Each call gets two views, the activity, the EditText, a shared text Ref and the
 * clicked view. Here the caller passes mode directly as a constructor argument, unlike the sibling
 * listeners, where the choice of constructor sets it.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class LandingIpEditClickListener(
    private val firstView: View,
    private val secondView: View,
    private val activity: Activity,
    private val editText: EditText,
    private val textRef: Ref.ObjectRef<*>,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            0 -> LandingIpBottomSheet.onApplyIpClick(
                this.firstView,
                this.secondView,
                this.activity,
                this.editText,
                this.textRef,
                view
            )

            else -> LandingIpBottomSheet.onCancelIpClick(
                this.firstView,
                this.secondView,
                this.activity,
                this.editText,
                this.textRef,
                view
            )
        }
    }
}
