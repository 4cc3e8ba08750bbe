/*
 * Shared click listener for ten ConfigurationFragment handlers. The classId given at construction
 * decides which handler every click reaches, and the clicked view and the fragment are passed
 * through.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ConfigurationFragmentLambda2(val fragment: ConfigurationFragment, val classId: Int) : View.OnClickListener {
    /**
     * The view parameter is declared nullable and is forwarded to the handler without a check.
     */
    override fun onClick(view: View?) {
        when (classId) {
            0 -> ConfigurationFragment.onClickLambda0(view, fragment)
            1 -> ConfigurationFragment.onClickLambda1(view, fragment)
            2 -> ConfigurationFragment.onClickLambda2(view, fragment)
            3 -> ConfigurationFragment.onClickLambda3(view, fragment)
            4 -> ConfigurationFragment.onClickLambda4(view, fragment)
            5 -> ConfigurationFragment.onClickLambda5(view, fragment)
            6 -> ConfigurationFragment.onClickLambda6(view, fragment)
            7 -> ConfigurationFragment.onClickLambda7(view, fragment)
            // Any value above 8 or below 0 lands on onClickLambda9.
            8 -> ConfigurationFragment.onClickLambda8(view, fragment)
            else -> ConfigurationFragment.onClickLambda9(view, fragment)
        }
    }
}
