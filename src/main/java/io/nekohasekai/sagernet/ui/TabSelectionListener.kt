/*
 * Shows exactly one of three layouts for the selected tab: position 0 shows overview, 1 shows
 * proxy and 2 shows raw, while unselect and reselect do nothing.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import com.google.android.material.tabs.TabLayout

private class TabSelectionListener(
    private val layoutOverview: View,
    private val layoutProxy: View,
    private val layoutRaw: View,
) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab counts as position 0, so the overview layout is shown.
        when (tab?.position ?: 0) {
            0 -> {
                layoutOverview.visibility = View.VISIBLE
                layoutProxy.visibility = View.GONE
                layoutRaw.visibility = View.GONE
            }

            1 -> {
                layoutOverview.visibility = View.GONE
                layoutProxy.visibility = View.VISIBLE
                layoutRaw.visibility = View.GONE
            }

            2 -> {
                layoutOverview.visibility = View.GONE
                layoutProxy.visibility = View.GONE
                layoutRaw.visibility = View.VISIBLE
            }

            else -> {
                // Any position above 2 hides all three layouts.
                layoutOverview.visibility = View.GONE
                layoutProxy.visibility = View.GONE
                layoutRaw.visibility = View.GONE
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
