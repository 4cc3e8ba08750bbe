/*
 * Routes a view click to one of eight static ConnectionsFragment handlers, chosen by the kind
 * fixed at construction, so a single class can back many buttons.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// kind selects which view click handler runs
class ConnectionsFragmentClickListener(
    private val fragment: ConnectionsFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Kinds 0 through 6 map to the handler with the same number; any other value, such as
            // 7 or -1, goes to handleViewClick7.
            0 -> ConnectionsFragment.handleViewClick0(fragment, view)
            1 -> ConnectionsFragment.handleViewClick1(fragment, view)
            2 -> ConnectionsFragment.handleViewClick2(fragment, view)
            3 -> ConnectionsFragment.handleViewClick3(fragment, view)
            4 -> ConnectionsFragment.handleViewClick4(fragment, view)
            5 -> ConnectionsFragment.handleViewClick5(fragment, view)
            6 -> ConnectionsFragment.handleViewClick6(fragment, view)
            else -> ConnectionsFragment.handleViewClick7(fragment, view)
        }
    }
}
