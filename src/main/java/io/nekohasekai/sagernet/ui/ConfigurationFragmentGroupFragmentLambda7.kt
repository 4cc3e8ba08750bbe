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
            0 -> GroupFragment.onUrlTest(fragment, item)
            1 -> GroupFragment.onTcpPing(fragment, item)
            2 -> GroupFragment.onSpeedTest(fragment, item)
            3 -> GroupFragment.onOrderAsAdded(fragment, item)
            4 -> GroupFragment.onOrderByName(fragment, item)
            5 -> GroupFragment.onOrderByDelay(fragment, item)
            6 -> GroupFragment.onClearTestResults(fragment, item)
            7 -> GroupFragment.onRemoveUnavailable(fragment, item)
            8 -> GroupFragment.onExportToClipboard(fragment, item)
            9 -> GroupFragment.onLocateSelected(fragment, item)
            // Indices 0 to 10 map one to one. A classId of 11 or any out-of-range value, negatives
            // included, goes to onEditGroup.
            10 -> GroupFragment.onDeduplicate(fragment, item)
            else -> GroupFragment.onEditGroup(fragment, item)
        }
    }
}
