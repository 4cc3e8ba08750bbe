/*
 * Menu-item listener for GroupFragment that covers twelve handlers in one class. Each instance
 * fixes its handler through classId, passes on the fragment and the clicked item, and returns the
 * handler's boolean to the menu.
 */
package io.nekohasekai.sagernet.ui

import android.view.MenuItem
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment

class ConfigurationFragmentGroupFragmentLambda7(val fragment: GroupFragment, val classId: Int) : MenuItem.OnMenuItemClickListener {
    /**
     * The item reaches the handlers as it is.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (classId) {
            0 -> GroupFragment.onMenuItemClickLambda0(fragment, item)
            1 -> GroupFragment.onMenuItemClickLambda1(fragment, item)
            2 -> GroupFragment.onMenuItemClickLambda2(fragment, item)
            3 -> GroupFragment.onMenuItemClickLambda3(fragment, item)
            4 -> GroupFragment.onMenuItemClickLambda4(fragment, item)
            5 -> GroupFragment.onMenuItemClickLambda5(fragment, item)
            6 -> GroupFragment.onMenuItemClickLambda6(fragment, item)
            7 -> GroupFragment.onMenuItemClickLambda7(fragment, item)
            8 -> GroupFragment.onMenuItemClickLambda8(fragment, item)
            9 -> GroupFragment.onMenuItemClickLambda9(fragment, item)
            // Indices 0 to 10 map one to one. A classId of 11 or any out-of-range value, negatives
            // included, goes to onMenuItemClickLambda11.
            10 -> GroupFragment.onMenuItemClickLambda10(fragment, item)
            else -> GroupFragment.onMenuItemClickLambda11(fragment, item)
        }
    }
}
