/*
 * Forwards a view click to one of six MainActivity handlers, chosen by the ordinal, passing the
 * captured activity and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class `MainActivity$$ExternalSyntheticLambda11`(
    private val `f$0`: MainActivity?,
    private val ordinal: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Ordinals 0 to 4 are matched exactly. Every other value, including negatives, runs the
        // last handler.
        when (ordinal) {
            0 -> MainActivity.`$r8$lambda$u3oTeCV_uNZRueTbbXeIod3sgDE`(`f$0`, view)
            1 -> MainActivity.`$r8$lambda$GMmES6zzZr9R0syKk5c1_bPx910`(`f$0`, view)
            2 -> MainActivity.`$r8$lambda$2eDRs0M3q6VLdMMdJGQa7PqJar8`(`f$0`, view)
            3 -> MainActivity.`$r8$lambda$JljHiMaz9aJ_wKwk9kwkFlCsLW4`(`f$0`, view)
            4 -> MainActivity.`$r8$lambda$7NOKIORJBtQxd7xPNKGYkJX83Gs`(`f$0`, view)
            else -> MainActivity.`$r8$lambda$Am69XKYMHuxLBkCtbpuYTakEBwo`(`f$0`, view)
        }
    }
}
