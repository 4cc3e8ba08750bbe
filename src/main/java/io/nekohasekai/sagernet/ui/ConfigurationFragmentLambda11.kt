/*
 * Routes layout-change events from a view to one of five static handlers on ConfigurationFragment.
 * The classId fixed at construction picks the handler, so one class serves several listeners. Each
 * instance holds its fragment and an index, and onLayoutChange passes the view and every new and
 * old bound on unchanged.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ConfigurationFragmentLambda11(val fragment: ConfigurationFragment, val classId: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Any classId other than 0 to 3, negatives included, falls through to invokeLambda4.
        when (classId) {
            0 -> ConfigurationFragment.invokeLambda0(fragment, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            1 -> ConfigurationFragment.invokeLambda1(fragment, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            2 -> ConfigurationFragment.invokeLambda2(fragment, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            3 -> ConfigurationFragment.invokeLambda3(fragment, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            else -> ConfigurationFragment.invokeLambda4(fragment, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }
}
