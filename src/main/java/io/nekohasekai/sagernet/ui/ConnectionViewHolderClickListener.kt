/*
 * Ties one row's click to the fragment and the item that row shows, so the handler knows which
 * connection was tapped; kind 0 picks onItemClick0 and any other value picks onItemClick1.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ConnectionViewHolderClickListener(
    private val fragment: ConnectionsFragment,
    private val item: ConnectionsFragment.ConnectionItem,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> ConnectionsFragment.ConnectionViewHolder.onItemClick0(fragment, item, view)
            else -> ConnectionsFragment.ConnectionViewHolder.onItemClick1(fragment, item, view)
        }
    }
}
