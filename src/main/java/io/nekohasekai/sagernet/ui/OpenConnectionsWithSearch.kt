/*
 * Opens the connections page with its search box filled, as the live graphs page's app rows do.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

fun MainActivity.openConnectionsWithSearch(query: String) {
    if (!displayFragmentWithId(R.id.nav_connections)) return
    supportFragmentManager.executePendingTransactions()
    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ConnectionsFragment ?: return
    fragment.view?.findViewById<android.widget.EditText>(R.id.et_search)?.setText(query)
}
