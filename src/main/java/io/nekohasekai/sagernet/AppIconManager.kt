/*
 * Chooses which launcher component of the app is enabled, so one of several icons shows, and keeps
 * that choice in DataStore. init either does a one-time reset to NEKOBOX_PLUS when the stored
 * reset marker is below its threshold, or calls applyIconMode. applyIconMode resolves the stored
 * icon and calls set only when the enabled components disagree with it. set adjusts the choice for
 * television devices, records the icon and mode, rewrites component states from
 * AppIconStatePolicy, then asks for a notification refresh and a tile update. current reads each
 * component's enabled setting back from PackageManager.
 */
package io.nekohasekai.sagernet

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import io.nekohasekai.sagernet.bg.TileService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

object AppIconManager {

    /**
     * Stored as DataStore.appIconMode; set derives it from the chosen icon, and applyIconMode maps
     * it back when no icon name is stored.
     */
    const val MODE_FOLLOW_SYSTEM = 0
    const val MODE_LIGHT = 1
    const val MODE_DARK = 2

    /**
     * Each AppIcon maps to a component in this package, named by its aliasClassName.
     */
    private fun componentName(icon: AppIcon, context: Context): ComponentName {
        return ComponentName(context.packageName, icon.aliasClassName)
    }

    fun current(context: Context): AppIcon {
        return try {
            val pm = context.packageManager
            // The enabled setting of every AppIcon component goes into one map, and
            // AppIconStatePolicy picks the icon it represents.
            AppIconStatePolicy.current(
                AppIcon.entries.associateWith { icon ->
                    pm.getComponentEnabledSetting(componentName(icon, context))
                },
            )
        } catch (t: Throwable) {
            // Any throwable is passed to Logs.w, and NEKOBOX_PLUS is returned as the fallback.
            Logs.w(t)
            AppIcon.NEKOBOX_PLUS
        }
    }

    fun init(context: Context) {
        // The marker is written before set runs, so the reset happens at most once even if set
        // fails.
        if (DataStore.appIconResetVersion < 536) {
            DataStore.selectedAppIcon = AppIcon.NEKOBOX_PLUS.name
            DataStore.appIconMode = MODE_FOLLOW_SYSTEM
            DataStore.appIconResetVersion = 536
            set(context, AppIcon.NEKOBOX_PLUS)
            return
        }
        applyIconMode(context)
    }

    fun set(context: Context, icon: AppIcon) {
        try {
            // Masking uiMode with UI_MODE_TYPE_MASK isolates the device type; selectionForDevice
            // may swap the icon on television devices.
            val isTelevision = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION
            val finalIcon = AppIconStatePolicy.selectionForDevice(icon, isTelevision)
            DataStore.selectedAppIcon = finalIcon.name
            // Keeps mode in step with the icon: LIGHT_MODE gives 1, DARK_MODE gives 2, and
            // anything else gives 0.
            DataStore.appIconMode = when (finalIcon) {
                AppIcon.LIGHT_MODE -> MODE_LIGHT
                AppIcon.DARK_MODE -> MODE_DARK
                else -> MODE_FOLLOW_SYSTEM
            }

            val pm = context.packageManager

            // When NEKOBOX_PLUS is chosen but its component is explicitly disabled, the early
            // return below is bypassed even if current reports a match.
            val plusDisabled =
                finalIcon == AppIcon.NEKOBOX_PLUS &&
                    pm.getComponentEnabledSetting(componentName(AppIcon.NEKOBOX_PLUS, context)) ==
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED

            val targetState = current(context)
            if (targetState == finalIcon && !plusDisabled) return

            val desired = AppIconStatePolicy.desired(finalIcon)

            // API 33 and later apply every state in one batch call; older versions write them one
            // at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val settings = desired.entries.map { (entry, state) ->
                    PackageManager.ComponentEnabledSetting(
                        componentName(entry, context),
                        state.toInt(),
                        PackageManager.DONT_KILL_APP,
                    )
                }
                pm.setComponentEnabledSettings(settings)
            } else {
                // The chosen component is written first, defaulting to ENABLED if the policy has
                // no entry for it, then every other entry follows.
                pm.setComponentEnabledSetting(
                    componentName(finalIcon, context),
                    desired[finalIcon] ?: PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
                desired.forEach { (entry, state) ->
                    if (entry != finalIcon) {
                        pm.setComponentEnabledSetting(
                            componentName(entry, context),
                            state,
                            PackageManager.DONT_KILL_APP,
                        )
                    }
                }
            }

            // Each notification step is wrapped in runCatching, so a failure there leaves the
            // component changes in place and never reaches the outer catch.
            runCatching {
                val refreshIntent = Intent("io.nekohasekai.sagernet.REFRESH_NOTIFICATION")
                    .setPackage(context.packageName)
                context.sendBroadcast(refreshIntent)
            }

            // TileService.requestListeningState exists only from API 24, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) runCatching {
                android.service.quicksettings.TileService.requestListeningState(
                    context,
                    ComponentName(context, TileService::class.java),
                )
            }

        } catch (t: Throwable) {
            Logs.w(t)
        }
    }

    fun loadIcon(context: Context, icon: AppIcon): Drawable? {
        return try {
            // A copy of the configuration gets the uiMode from previewUiMode, built from the app's
            // and the system's uiMode, so the drawable resolves for that mode.
            val config = Configuration(context.resources.configuration).apply {
                uiMode = AppIconStatePolicy.previewUiMode(
                    uiMode,
                    Resources.getSystem().configuration.uiMode,
                )
            }
            val themedContext = context.createConfigurationContext(config)
            AppCompatResources.getDrawable(themedContext, icon.iconRes)
        } catch (t: Throwable) {
            Logs.w(t)
            null
        }
    }

    fun applyIconMode(context: Context, mode: Int = DataStore.appIconMode, force: Boolean = false) {
        try {
            // A stored icon name wins; mode is consulted only when fromName returns null.
            val stored = AppIcon.fromName(DataStore.selectedAppIcon)
            val icon = stored ?: when (mode) {
                MODE_LIGHT -> AppIcon.LIGHT_MODE
                MODE_DARK -> AppIcon.DARK_MODE
                else -> AppIcon.NEKOBOX_PLUS
            }

            val pm = context.packageManager
            val plusDisabled =
                icon == AppIcon.NEKOBOX_PLUS &&
                    pm.getComponentEnabledSetting(componentName(AppIcon.NEKOBOX_PLUS, context)) ==
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED

            val current = current(context)

            // Applies when forced, when no name is stored, when the enabled components disagree,
            // or when NEKOBOX_PLUS is chosen but disabled; set then also writes the name.
            val shouldApply =
                force ||
                    stored == null ||
                    current != icon ||
                    plusDisabled

            if (!shouldApply) return

            set(context, icon)
        } catch (t: Throwable) {
            Logs.w(t)
        }
    }
}
