/*
 * Builds the appearance settings screen, backing every preference with the configuration store and
 * attaching change listeners that save values, refresh summaries and recreate the activity when
 * the theme changes. Live-update notification templates come from a preset menu or four edit
 * fields and go into DataStore. From there they are rendered against mock data from
 * LiveUpdateFormatter into a preview summary. Many listeners defer work with view?.post, so the
 * preview and the broadcast that asks the app to refresh its notification run after the listener
 * has returned and the new value is stored. onResume refreshes summaries that other screens or the
 * system settings may change, and onViewCreated restyles the list as grouped cards.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.EditTextPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.LiveUpdateFormatter
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ui.motion.MotionIntensityDialog
import io.nekohasekai.sagernet.ui.motion.SmoothMotion.showSmooth
import io.nekohasekai.sagernet.ui.settings.enableMultiLineTitles
import io.nekohasekai.sagernet.utils.AppLocale
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.utils.UiScaleManager
import moe.landaro.nb4a.ui.ColorPickerPreference
import moe.landaro.nb4a.ui.SimpleMenuPreference
import moe.landaro.nb4a.ui.TelegramGroupedPreferenceDecoration

class AppearanceSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned near the end of onCreatePreferences. onResume checks isInitialized before reading
     * it, so it is never touched if creation did not reach that assignment.
     */
    private lateinit var notificationPermission: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before setPreferencesFromResource so the inflated preferences read their
        // initial values from the configuration store and write back to it.
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        setPreferencesFromResource(R.xml.settings_appearance, rootKey)
        preferenceScreen.enableMultiLineTitles()
        // Icons are tinted with the primary theme color after Theme.resolveReadableThemeColor
        // adjusts it to a contrast ratio of at least 3.0.
        preferenceScreen.tintPreferenceIcons(
            Theme.resolveReadableThemeColor(
                requireContext(), Theme.getPrimaryColor(requireContext()), minContrast = 3.0
            )
        )
        val appIconSettings = findPreference<Preference>("appIconSettings")
        updateAppIconSummary(appIconSettings)
        // The dialog callback refreshes the summary from the icon now in use. The broadcast is
        // posted to the view's queue so it runs after the callback, and it is skipped if the view
        // is already gone.
        appIconSettings?.setOnPreferenceClickListener {
            AppIconDialog.show(requireContext()) {
                updateAppIconSummary(appIconSettings)
                view?.post { notifyNotificationUpdate() }
            }
            true
        }
        val trafficStats = findPreference<SwitchPreferenceCompat>("profileTrafficStatistics")
        val speedInterval = findPreference<SimpleMenuPreference>("speedInterval")
        if (trafficStats != null && speedInterval != null) {
            // The traffic statistics switch is usable only while the speed interval is not "0".
            // The listener tests newValue because speedInterval.value still holds the old value
            // until the listener returns true.
            trafficStats.isEnabled = speedInterval.value.toString() != "0"
            speedInterval.setOnPreferenceChangeListener { _, newValue ->
                trafficStats.isEnabled = newValue.toString() != "0"
                needReload()
                true
            }
        }

        val motionEffectLevel = findPreference<Preference>("motionEffectLevel")
        // This summary is set here and again in onResume, so it stays current after the level
        // changes elsewhere.
        motionEffectLevel?.summary = MotionIntensityDialog.formatSummary(
            requireContext(),
            DataStore.motionEffectLevel,
        )
        motionEffectLevel?.setOnPreferenceClickListener {
            MotionIntensityDialog.show(requireContext()) { level ->
                DataStore.motionEffectLevel = level
                // The dialog callback stores the level itself. This preference keeps no value of
                // its own; it only shows the summary.
                motionEffectLevel.summary = MotionIntensityDialog.formatSummary(requireContext(), level)
            }
            true
        }
        val uiScaleSettings = findPreference<Preference>("uiScaleSettings")
        uiScaleSettings?.summary = UiScaleManager.formatSummary()
        uiScaleSettings?.setOnPreferenceClickListener {
            // The scale is edited in a separate activity, and onResume rewrites this summary on
            // return.
            startActivity(Intent(requireContext(), UiScaleSettingsActivity::class.java))
            true
        }
        val appTheme = findPreference<ColorPickerPreference>("appTheme")
        val nightTheme = findPreference<SimpleMenuPreference>("nightTheme")

        // After storing the theme, the stored night mode is read back into the night-theme menu so
        // it shows the value DataStore now holds. ThemedActivity.requestRecreateOnce is used when
        // available; otherwise the activity is recreated directly.
        appTheme?.setOnPreferenceChangeListener { _, newTheme ->
            DataStore.appTheme = (newTheme as Number).toInt()
            nightTheme?.value = DataStore.nightTheme.toString()
            Theme.applyNightTheme()
            (activity as? ThemedActivity)?.requestRecreateOnce() ?: activity?.recreate()
            true
        }
        nightTheme?.setOnPreferenceChangeListener { _, newTheme ->
            val mode = (newTheme as String).toInt()
            DataStore.nightTheme = mode
            Theme.currentNightMode = mode
            Theme.applyNightTheme()
            view?.post { notifyNotificationUpdate() }
            (activity as? ThemedActivity)?.requestRecreateOnce() ?: activity?.recreate()
            true
        }

        // --------------- Dynamic UI Language ---------------
        findPreference<SimpleMenuPreference>("appLanguage")?.setOnPreferenceChangeListener { _, newValue ->
            AppLocale.apply(newValue as String)
            true
        }

        // --------------- Live Update ---------------
        val liveUpdateEnabled = findPreference<TwoStatePreference>("liveUpdateEnabled")
        val liveUpdateShowCapsule = findPreference<TwoStatePreference>("liveUpdateShowCapsule")
        val liveUpdatePreset = findPreference<SimpleMenuPreference>("liveUpdatePreset")
        val collapsedFormat = findPreference<EditTextPreference>("liveUpdateCollapsedFormat")
        val liveUpdateTitleFormat = findPreference<EditTextPreference>("liveUpdateTitleFormat")
        val liveUpdateContentFormat = findPreference<EditTextPreference>("liveUpdateContentFormat")
        val liveUpdateSubtextFormat = findPreference<EditTextPreference>("liveUpdateSubtextFormat")
        val liveUpdatePreview = findPreference<Preference>("liveUpdatePreview")

        // DataStore is written inside the listener, so the posted preview and broadcast already
        // see the new flag.
        liveUpdateEnabled?.setOnPreferenceChangeListener { _, newValue ->
            val enabled = newValue as Boolean
            DataStore.liveUpdateEnabled = enabled
            view?.post {
                updateLiveUpdatePreview(liveUpdatePreview)
                notifyNotificationUpdate()
            }
            needReload()
            true
        }

        liveUpdateShowCapsule?.setOnPreferenceChangeListener { _, newValue ->
            DataStore.liveUpdateShowCapsule = newValue as Boolean
            view?.post { notifyNotificationUpdate() }
            true
        }

        // Initial update
        updateLiveUpdatePreview(liveUpdatePreview)

        liveUpdatePreset?.setOnPreferenceChangeListener { _, newValue ->
            val presetKey = newValue as String
            // Picking "custom" keeps the current templates. Any other key copies its four preset
            // templates into DataStore and into the edit fields, so their dialogs open with the
            // new text. The preset key is stored in both cases.
            if (presetKey != "custom") {
                val templates = LiveUpdateFormatter.getPresetTemplates(presetKey)
                DataStore.liveUpdateCollapsedFormat = templates.collapsed
                DataStore.liveUpdateTitleFormat = templates.title
                DataStore.liveUpdateContentFormat = templates.content
                DataStore.liveUpdateSubtextFormat = templates.subText

                collapsedFormat?.text = templates.collapsed
                liveUpdateTitleFormat?.text = templates.title
                liveUpdateContentFormat?.text = templates.content
                liveUpdateSubtextFormat?.text = templates.subText
            }
            DataStore.liveUpdatePreset = presetKey
            view?.post {
                updateLiveUpdatePreview(liveUpdatePreview)
                notifyNotificationUpdate()
            }
            needReload()
            true
        }

        // Shared by the four template fields. Editing any one of them switches the preset to
        // "custom" in both DataStore and the menu. This way a later preset choice is the only
        // thing that overwrites hand-edited templates.
        fun bindFormatField(
            presetPref: SimpleMenuPreference?,
            previewPref: Preference?,
            preference: EditTextPreference?,
            save: (String) -> Unit,
        ) {
            preference?.dialogMessage = getString(R.string.ui_template_variables)
            preference?.setOnPreferenceChangeListener { _, newValue ->
                val value = (newValue as? String ?: "")
                    .trim()
                    .replace('｛', '{')
                    .replace('｝', '}')
                save(value)
                preference.text = value
                DataStore.liveUpdatePreset = "custom"
                presetPref?.value = "custom"
                view?.post {
                    updateLiveUpdatePreview(previewPref)
                    notifyNotificationUpdate()
                }
                needReload()
                false
            }
        }

        bindFormatField(
            liveUpdatePreset,
            liveUpdatePreview,
            collapsedFormat
        ) { DataStore.liveUpdateCollapsedFormat = it }
        bindFormatField(
            liveUpdatePreset,
            liveUpdatePreview,
            liveUpdateTitleFormat
        ) { DataStore.liveUpdateTitleFormat = it }
        bindFormatField(
            liveUpdatePreset,
            liveUpdatePreview,
            liveUpdateContentFormat
        ) { DataStore.liveUpdateContentFormat = it }
        bindFormatField(
            liveUpdatePreset,
            liveUpdatePreview,
            liveUpdateSubtextFormat
        ) { DataStore.liveUpdateSubtextFormat = it }

        // Clicking the preview shows each rendered part separately. Blank collapsed, title or
        // content text is shown as the "unset" label, and empty subtext is shown as the "not set"
        // label.
        liveUpdatePreview?.setOnPreferenceClickListener {
            val mock = LiveUpdateFormatter.getMockInfo(requireContext())
            val templates = LiveUpdateFormatter.getTemplates()
            val collapsed = LiveUpdateFormatter.format(templates.collapsed, mock)
            val title = LiveUpdateFormatter.format(templates.title, mock)
            val content = LiveUpdateFormatter.format(templates.content, mock)
            val subText = LiveUpdateFormatter.format(templates.subText, mock).ifEmpty { getString(R.string.not_set) }

            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.live_update_preview_dialog_title)
                .setMessage(
                    getString(
                        R.string.live_update_preview_dialog_message,
                        collapsed.ifBlank { getString(R.string.ui_unset) },
                        title.ifBlank { getString(R.string.ui_unset) },
                        content.ifBlank { getString(R.string.ui_unset) },
                        subText,
                    )
                )
                .setPositiveButton(android.R.string.ok, null)
                .showSmooth()
            true
        }

        // The value is stored before the posted preview and notification refresh run.
        findPreference<TwoStatePreference>("showDirectSpeed")?.setOnPreferenceChangeListener { _, newValue ->
            DataStore.showDirectSpeed = newValue as Boolean
            needReload()
            view?.post {
                updateLiveUpdatePreview(liveUpdatePreview)
                notifyNotificationUpdate()
            }
            true
        }

        findPreference<TwoStatePreference>("showGroupInNotification")?.setOnPreferenceChangeListener { _, newValue ->
            DataStore.showGroupInNotification = newValue as Boolean
            view?.post {
                updateLiveUpdatePreview(liveUpdatePreview)
                notifyNotificationUpdate()
            }
            true
        }

        findPreference<MultiSelectListPreference>("notificationActions")?.apply {
            // Labels are listed in entryValues order, not in the order they were picked. For
            // example, with entryValues [a, b, c] and values {c, a}, the summary is "A, C". An
            // empty selection shows the "not set" label.
            summaryProvider = Preference.SummaryProvider<MultiSelectListPreference> { pref: MultiSelectListPreference ->
                val values = pref.values
                val allEntryValues = pref.entryValues
                val selectedEntries = mutableListOf<Int>()
                for (i in allEntryValues.indices) {
                    if (values.contains(allEntryValues[i].toString())) {
                        selectedEntries.add(i)
                    }
                }
                selectedEntries.joinToString(", ") { pref.entries[it] }.ifEmpty { getString(R.string.not_set) }
            }
            setOnPreferenceChangeListener { _, newValue ->
                val selected = (newValue as Set<*>).map { it.toString() }.toMutableSet()
                // Choosing more than three actions shows a toast and returns false, so the
                // previous set stays. Otherwise the set is written directly to the configuration
                // store before returning true.
                if (selected.size > 3) {
                    Toast.makeText(
                        requireContext(),
                        R.string.notification_actions_too_many,
                        Toast.LENGTH_SHORT,
                    ).show()
                    false
                } else {
                    DataStore.configurationStore.putStringSet("notificationActions", selected)
                    view?.post { notifyNotificationUpdate() }
                    true
                }
            }
        }

        // The !! makes a missing "notificationPermission" key fail while the screen is being
        // created.
        notificationPermission = findPreference("notificationPermission")!!
        notificationPermission.setOnPreferenceClickListener {
            openNotificationSettings()
            true
        }
    }

    override fun onResume() {
        super.onResume()
        findPreference<Preference>("motionEffectLevel")?.summary =
            MotionIntensityDialog.formatSummary(requireContext(), DataStore.motionEffectLevel)
        findPreference<Preference>("uiScaleSettings")?.summary = UiScaleManager.formatSummary()
        // Checked on every resume because the user can change notification access in the system
        // screen that openNotificationSettings opens.
        if (::notificationPermission.isInitialized) {
            val granted = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
            notificationPermission.setSummary(
                if (granted) R.string.notification_permission_allowed
                else R.string.notification_permission_blocked
            )
        }
    }

    private fun updateAppIconSummary(pref: Preference?) {
        // The summary comes from the title resource of the icon AppIconManager reports as current.
        val appIcon = AppIconManager.current(requireContext())
        pref?.setSummary(getString(appIcon.titleRes))
    }

    /**
     * The summary joins the collapsed text and the title, content and subtext, with blank parts
     * dropped. For example, title "A", empty content and subtext "C" give "A · C". If every part
     * is blank, the "unset" label is shown. Returns at once when the preview preference is absent.
     */
    private fun updateLiveUpdatePreview(pref: Preference?) {
        if (pref == null) return
        val liveUpdateFormatter = LiveUpdateFormatter
        val mock = liveUpdateFormatter.getMockInfo(requireContext())
        val templates = liveUpdateFormatter.getTemplates()
        val collapsed = liveUpdateFormatter.format(templates.collapsed, mock)
        val notificationParts = listOf(
            liveUpdateFormatter.format(templates.title, mock),
            liveUpdateFormatter.format(templates.content, mock),
            liveUpdateFormatter.format(templates.subText, mock),
        ).filter { it.isNotBlank() }.joinToString(" · ")

        pref.summary = getString(
            R.string.ui_preview_summary,
            collapsed.ifBlank { getString(R.string.ui_unset) },
            notificationParts.ifBlank { getString(R.string.ui_unset) },
        )
    }

    /**
     * setPackage limits the broadcast to this app's own package. runCatching swallows every
     * failure, including requireContext throwing when a posted call runs after the fragment has
     * been detached.
     */
    private fun notifyNotificationUpdate() {
        runCatching {
            val intent = Intent("io.nekohasekai.sagernet.REFRESH_NOTIFICATION").apply {
                setPackage(requireContext().packageName)
            }
            requireContext().sendBroadcast(intent)
        }
    }

    private fun openNotificationSettings() {
        val context = requireContext()
        val settingsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
        // On API 26 and later, the app's notification settings screen is tried first and the app
        // details screen second. Below API 26, both entries are the details screen. The loop stops
        // at the first startActivity that does not throw, and it returns silently if both fail.
        val intents = listOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    context.packageName
                )
            } else {
                settingsIntent
            },
            settingsIntent
        )
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Recurses into nested groups, so icons inside categories are tinted too. mutate() gives each
     * icon its own drawable state, so the tint does not spread to other users of the same drawable
     * resource.
     */
    private fun PreferenceGroup.tintPreferenceIcons(color: Int) {
        for (i in 0 until preferenceCount) {
            val pref = getPreference(i)
            if (pref is PreferenceGroup) {
                pref.tintPreferenceIcons(color)
            } else {
                pref.icon?.let { icon ->
                    val newIcon = icon.mutate()
                    DrawableCompat.setTint(newIcon, color)
                    pref.icon = newIcon
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The default dividers are removed because the grouped decoration draws the separation
        // between items. With clipToPadding off, rows scroll through the 8dp top and 120dp bottom
        // padding instead of being clipped at its edge.
        listView.layoutManager = FixedLinearLayoutManager(listView)
        setDivider(null)
        setDividerHeight(0)
        listView.clipToPadding = false
        listView.setPadding(0, dp2px(8), 0, dp2px(120))
        // The background color is resolved by the same decoration class that is attached to the
        // list next, so the page matches the grouped cards.
        view.setBackgroundColor(TelegramGroupedPreferenceDecoration.resolvedBgColor(view.context))
        TelegramGroupedPreferenceDecoration.applyTo(listView)
    }

    companion object {
        const val ARG_TITLE = "title"
    }

}
