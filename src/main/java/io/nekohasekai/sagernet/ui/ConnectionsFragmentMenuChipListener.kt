/*
 * Lets one object serve as both popup-menu and chip-group listener by forwarding each callback,
 * with its arguments unchanged, to a static ConnectionsFragment handler for the held fragment.
 */
package io.nekohasekai.sagernet.ui

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.chip.ChipGroup

class ConnectionsFragmentMenuChipListener(private val fragment: ConnectionsFragment) : PopupMenu.OnMenuItemClickListener, ChipGroup.OnCheckedStateChangeListener {
    override fun onCheckedChanged(group: ChipGroup, checkedIds: MutableList<Int>) {
        ConnectionsFragment.handleChipCheckedChanged(fragment, group, checkedIds)
    }
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return ConnectionsFragment.handleMenuItemClick(fragment, item)
    }
}
