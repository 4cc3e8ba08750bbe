/*
 * A click listener that captures the activity and a view, then calls one of two MainActivity
 * handlers with both of them plus the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class `MainActivity$$ExternalSyntheticLambda24`(
    private val `f$0`: MainActivity?,
    private val `f$1`: View?,
    private val ordinal: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only ordinal 0 takes the second call. Every other value takes the first.
        if (ordinal != 0) {
            MainActivity.`$r8$lambda$r7aa6DPZWJKLVXj_vKA9xDr6wus`(`f$0`, `f$1`, view)
        } else {
            MainActivity.`$r8$lambda$utGUzHSL4kWyzrxnkBcc6ejP4uI`(`f$0`, `f$1`, view)
        }
    }
}
