/*
 * Forwards a view's scroll changes, with its new and previous scroll offsets, to a single
 * ConfigurationFragment handler along with the captured fragment.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ConfigurationFragmentLambda23(val fragment: ConfigurationFragment) : View.OnScrollChangeListener {
    override fun onScrollChange(
        view: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        ConfigurationFragment.onTabsScrolled(fragment, view, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
