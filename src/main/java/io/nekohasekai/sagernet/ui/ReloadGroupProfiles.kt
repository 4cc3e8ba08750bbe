/*
 * Asks the given group fragment's adapter to reload its profiles, and does nothing when the
 * fragment has no adapter.
 */
package io.nekohasekai.sagernet.ui

/**
 * Reload a single group fragment's profile list through its adapter, if it has one.
 *
 * @param currentFrag the GroupFragment whose adapter should be refreshed
 */
suspend fun reloadGroupProfiles(currentFrag: ConfigurationFragment.GroupFragment) {
    val adapter = currentFrag.adapter ?: return
    adapter.reloadProfiles()
}
