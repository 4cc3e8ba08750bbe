/*
 * A Runnable that passes three captured values to one of eight handlers chosen by the ordinal,
 * which comes last in the primary constructor. The handlers span MainActivity, backup, the
 * configuration list and route-rule screens. Most branches pass the captures in stored order, but
 * branch 3 reorders them. Each capture is cast only when run is called, so a type mismatch shows
 * up then as a ClassCastException.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.SearchView

import com.google.android.material.tabs.TabLayout

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity

class `MainActivity$$ExternalSyntheticLambda5`(
    private val `f$0`: Any?,
    private val `f$1`: Any?,
    private val `f$2`: Any?,
    private val ordinal: Int
) : Runnable {
    /**
     * Builds ordinal 3 with the tab stored in f$2 and the view in f$1, which is the reverse of
     * their order in the parameter list.
     */
    constructor(configurationFragment: ConfigurationFragment?, tab: TabLayout.Tab?, view: View?) : this(configurationFragment, view, tab, 3)

    override fun run() {
        // Values 0 to 6 are explicit. Any other ordinal runs the RuleAdapter handler that takes a
        // RuleEntity.
        when (ordinal) {
            0 -> MainActivity.`$r8$lambda$oJkHMXA3AuhhLuWprNq0578lpLU`(`f$0` as MainActivity?, `f$1` as View?, `f$2` as View?)
            // The list casts use star projections, so the element types are not checked here.
            1 -> BackupFragment.`$r8$lambda$QLPDK7CJ_8cJixMTLANwGue1PS4`(`f$0` as ArrayList<*>?, `f$1` as ArrayList<*>?, `f$2` as List<*>?)
            2 -> ConfigurationFragment.`$r8$lambda$BSjrq3PLACaIxE6goS2Z_thj890`(`f$0` as SearchView?, `f$1` as ImageView?, `f$2` as SearchView.SearchAutoComplete?)
            // Casting f$2 to the tab and f$1 to the view reverses the constructor's swap, so the
            // handler gets the fragment, then the tab, then the view.
            3 -> ConfigurationFragment.`$r8$lambda$96h9gonynQEEklZ4Yy2gZ9tIWDw`(`f$0` as ConfigurationFragment?, `f$2` as TabLayout.Tab?, `f$1` as View?)
            4 -> ConfigurationFragment.GroupFragment.ConfigurationAdapter.`$r8$lambda$tdvbEpx_EDqbexfseBqNDXaIjvk`(`f$0` as ConfigurationFragment.GroupFragment?, `f$1` as ConfigurationFragment.GroupFragment.ConfigurationAdapter?, `f$2` as ProxyEntity?)
            5 -> ConfigurationFragment.GroupPagerAdapter.`$r8$lambda$kGdWsx0hwh9qbLRht99ffIHx0xA`(`f$0` as ConfigurationFragment?, `f$1` as ConfigurationFragment.GroupPagerAdapter?, `f$2` as ProxyGroup?)
            6 -> RouteFragment.RuleAdapter.`$r8$lambda$tuTY7gz1ztIWnM4Pgsv2Cf4r8ew`(`f$0` as RouteFragment.RuleAdapter?, `f$1` as List<*>?, `f$2` as RouteFragment?)
            else -> RouteFragment.RuleAdapter.`$r8$lambda$RdpIKUoavEEhz4kxc9y3uj8q0_U`(`f$0` as RouteFragment.RuleAdapter?, `f$1` as RuleEntity?, `f$2` as RouteFragment?)
        }
    }
}
