/*
 * One listener class serves four list actions: classId 0 to 2 select onListClick0 to onListClick2,
 * and any other value selects onListClick3, each getting the shared list0 and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

internal class AgeToolClickListener3(
    private val activity: AgeToolActivity,
    private val list0: List<Any>,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> activity.onListClick0(list0, v)

            1 -> activity.onListClick1(list0, v)

            2 -> activity.onListClick2(list0, v)

            else -> activity.onListClick3(list0, v)
        }
    }
}
