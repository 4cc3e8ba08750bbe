/*
 * The settings page of the main screen: the settings root (SettingsPreferenceFragment) in its
 * container, and each page the root links to in its place, titled by its entry. Back returns to
 * the page before while one is open.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutSettingsActivityBinding

/**
 * Hosts the settings root in R.id.settings and swaps in each sub-page that a root preference
 * names, putting every swap on the child back stack. titles holds one title per back-stack entry.
 * onPreferenceStartFragment pushes a title, and the back-stack listener pops titles until both
 * counts match, then shows the last title in the toolbar. The back callback is active only while a
 * sub-page is open, so back first returns to the previous page and only then reaches the activity.
 * titles are saved in the instance state, so the toolbar keeps its title after recreation.
 */
class SettingsFragment : ToolbarFragment(R.layout.layout_settings_activity),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Must stay as long as the child back stack; index i is the title of entry i.
     */
    private val titles = ArrayList<CharSequence>()

    /**
     * Created disabled; updateTitle turns it on whenever at least one title is stacked.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            childFragmentManager.popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LayoutSettingsActivityBinding.bind(view)
        savedInstanceState?.getCharSequenceArrayList(KEY_TITLES)?.let { titles.addAll(it) }
        // After recreation the child fragment manager restores the root itself, so adding it again
        // would replace the restored page.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsPreferenceFragment())
                .commitNow()
        }
        childFragmentManager.addOnBackStackChangedListener {
            // After a pop there are more titles than entries; removing from the end brings them
            // level. A push leaves them equal, because the title is added before the commit runs.
            while (titles.size > childFragmentManager.backStackEntryCount) titles.removeAt(titles.lastIndex)
            updateTitle()
        }
        // Registered against viewLifecycleOwner, so the callback is dropped with the view and is
        // not added twice when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        updateTitle()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // A preference without a fragment class returns false and is left to the preference
        // library's default handling.
        val fragment = childFragmentManager.fragmentFactory.instantiate(
            requireContext().classLoader, pref.fragment ?: return false
        )
        titles.add(pref.title ?: "")
        childFragmentManager.beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(pref.key)
            .commit()
        return true
    }

    private fun updateTitle() {
        if (titles.isEmpty()) toolbar.setTitle(R.string.menu_settings) else toolbar.title = titles.last()
        backCallback.isEnabled = titles.isNotEmpty()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequenceArrayList(KEY_TITLES, titles)
    }

    companion object {
        private const val KEY_TITLES = "settings_titles"
    }
}
