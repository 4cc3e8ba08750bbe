/*
 * The tools page of the main screen: a tab per tool group page (each a NamedFragment, titled by its
 * name resource) over a pager. There is one page for now, NetworkFragment.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutToolsBinding

class ToolsFragment : ToolbarFragment(R.layout.layout_tools) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_tools)

        val binding = LayoutToolsBinding.bind(view)
        binding.toolsPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = PAGES.size
            override fun createFragment(position: Int): Fragment = PAGES[position].second()
        }
        // The tabs are titled before the pager attaches its pages, so a page's own name() (which
        // needs its context) cannot be asked yet; the titles are the pages' name resources.
        TabLayoutMediator(binding.toolsTab, binding.toolsPager) { tab, position ->
            tab.setText(PAGES[position].first)
        }.attach()
        binding.toolsTab.visibility = if (PAGES.size > 1) View.VISIBLE else View.GONE
    }

    companion object {
        private val PAGES = listOf<Pair<Int, () -> NamedFragment>>(
            R.string.tools_network to ::NetworkFragment,
        )
    }
}
