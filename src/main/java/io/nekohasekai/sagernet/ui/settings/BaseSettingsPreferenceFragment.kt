/*
 * Base class for settings screens built from an XML preference resource, backed by
 * DataStore.configurationStore rather than default SharedPreferences. Subclasses supply
 * preferenceResId and can attach reloadListener or restartListener to preferences whose change
 * needs a reload or restart. Once preferences are created, it tints their icons; once the view
 * exists, it restyles the list with a custom layout manager, no dividers, extra bottom padding and
 * grouped card backgrounds.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.needRestart
import io.nekohasekai.sagernet.utils.Theme
import moe.landaro.nb4a.ui.TelegramGroupedPreferenceDecoration

abstract class BaseSettingsPreferenceFragment : PreferenceFragmentCompat() {

    abstract val preferenceResId: Int

    /**
     * Returning true lets the preference accept and persist the new value after needReload is
     * called.
     */
    val reloadListener = Preference.OnPreferenceChangeListener { _, _ ->
        needReload(this@BaseSettingsPreferenceFragment)
        true
    }

    val restartListener = Preference.OnPreferenceChangeListener { _, _ ->
        needRestart(this@BaseSettingsPreferenceFragment)
        true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before inflating the resource so every preference reads and writes through
        // this store.
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        setPreferencesFromResource(preferenceResId, rootKey)
        // Let long titles wrap to multiple lines
        enableMultiLineTitles(preferenceScreen)
        // Tint preference icons with a readable variant of the primary color
        tintPreferenceIcons(
            preferenceScreen,
            Theme.resolveReadableThemeColor(
                requireContext(),
                Theme.getPrimaryColor(requireContext()),
                minContrast = 3.0,
            ),
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Use FixedLinearLayoutManager instead of the default LinearLayoutManager
        val rv = listView
        // listView only exists once super.onViewCreated has run, so this has to follow it.
        rv.layoutManager = FixedLinearLayoutManager(rv)
        // Hide the default divider between items
        setDivider(null)
        setDividerHeight(0)
        // Extra bottom room; clipToPadding=false lets children scroll into the padding area
        rv.clipToPadding = false
        // The large bottom padding, with clipToPadding off, lets the last items scroll above
        // anything overlaying the bottom of the screen.
        rv.setPadding(0, dp2px(8), 0, dp2px(120))
        view.setBackgroundColor(
            TelegramGroupedPreferenceDecoration.resolvedBgColor(view.context),
        )
        // Apply grouped card backgrounds via RecyclerView decoration
        TelegramGroupedPreferenceDecoration.applyTo(rv)
    }

    /**
     * Walk a PreferenceGroup and tint every preference's icon with [color].
     */
    fun tintPreferenceIcons(group: androidx.preference.PreferenceGroup, color: Int) {
        for (i in 0 until group.preferenceCount) {
            val p = group.getPreference(i)
            // Groups are recursed into, and only non-group preferences have their icons tinted.
            if (p is androidx.preference.PreferenceGroup) {
                tintPreferenceIcons(p, color)
            } else {
                val icon = p.icon
                if (icon != null) {
                    // mutate() gives this preference its own drawable state, so the tint does not
                    // spread to other users of the same icon resource.
                    val tinted = icon.mutate()
                    androidx.core.graphics.drawable.DrawableCompat.setTint(tinted, color)
                    p.icon = tinted
                }
            }
        }
    }
}
