/*
 * Sends clicks from many views of AgeToolActivity through one listener class, where the classId
 * given at construction fixes which onClick handler runs for every click.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

internal class AgeToolClickListener7(
    private val activity: AgeToolActivity,
    private val classId: Int,
) : View.OnClickListener {
    /**
     * Ids 0 to 16 map one-to-one to onClick0 through onClick16, and any other id, including 17 or
     * a negative value, falls through to onClick17.
     */
    override fun onClick(v: View) {
        when (classId) {
            0 -> activity.onClick0(v)

            1 -> activity.onClick1(v)

            2 -> activity.onClick2(v)

            3 -> activity.onClick3(v)

            4 -> activity.onClick4(v)

            5 -> activity.onClick5(v)

            6 -> activity.onClick6(v)

            7 -> activity.onClick7(v)

            8 -> activity.onClick8(v)

            9 -> activity.onClick9(v)

            10 -> activity.onClick10(v)

            11 -> activity.onClick11(v)

            12 -> activity.onClick12(v)

            13 -> activity.onClick13(v)

            14 -> activity.onClick14(v)

            15 -> activity.onClick15(v)

            16 -> activity.onClick16(v)

            else -> activity.onClick17(v)
        }
    }
}
