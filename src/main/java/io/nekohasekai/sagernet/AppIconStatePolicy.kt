/*
 * The component states behind the icon choice. The manifest enables NEKOBOX_PLUS's alias by
 * default and disables the others; a choice enables its alias and disables every other one.
 */
package io.nekohasekai.sagernet

import android.content.pm.PackageManager
import android.content.res.Configuration

object AppIconStatePolicy {

    /** The icon the launcher shows for these alias states (PackageManager enabled settings). */
    fun current(states: Map<AppIcon, Int>): AppIcon =
        states.entries.firstOrNull { it.value == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }?.key
            ?: AppIcon.NEKOBOX_PLUS

    fun desired(icon: AppIcon): Map<AppIcon, Int> = AppIcon.entries.associateWith {
        if (it == icon) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    /** Television launchers show every icon alike; the choice stands on every device. */
    fun selectionForDevice(icon: AppIcon, isTelevision: Boolean): AppIcon = icon

    /** The app's ui mode with the system's night bit, so previews look as the launcher will. */
    fun previewUiMode(appUiMode: Int, systemUiMode: Int): Int =
        (appUiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or (systemUiMode and Configuration.UI_MODE_NIGHT_MASK)
}
