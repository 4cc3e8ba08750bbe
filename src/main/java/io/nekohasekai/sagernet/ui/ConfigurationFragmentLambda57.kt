/*
 * Menu-item listener with no captured state, which returns the boolean from a single static
 * ConfigurationFragment handler for the clicked item.
 */
package io.nekohasekai.sagernet.ui

import android.view.MenuItem

class ConfigurationFragmentLambda57 : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return ConfigurationFragment.onMenuItemClickLambda0(item)
    }
}
