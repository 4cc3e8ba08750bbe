/*
 * Runnable that lets either a ConfigurationAdapter or a ConfigurationHolder handler act on a long
 * state value for a GroupFragment. The constructor used decides which one runs, and the holder
 * branch also receives the MainActivity.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment

// receiver is a ConfigurationAdapter for classId 0 and a MainActivity otherwise
class ConfigurationFragmentGroupFragmentConfigurationAdapterLambda6 private constructor(val classId: Int, val receiver: Any, val state: Long, val fragment: GroupFragment) : Runnable {

    /**
     * Adapter form, always classId 0, with the adapter stored as receiver.
     */
    constructor(adapter: GroupFragment.ConfigurationAdapter, state: Long, fragment: GroupFragment) : this(0, adapter, state, fragment)

    /**
     * Activity form, always classId 1. It takes the fragment first but fills the same fields, with
     * the MainActivity stored as receiver.
     */
    constructor(fragment: GroupFragment, activity: MainActivity, state: Long) : this(1, activity, state, fragment)

    override fun run() {
        when (classId) {
            0 -> GroupFragment.ConfigurationAdapter.refreshRowTraffic(receiver as GroupFragment.ConfigurationAdapter, state, fragment)
            else -> GroupFragment.ConfigurationHolder.switchToProfile(fragment, receiver as MainActivity, state)
        }
    }
}
