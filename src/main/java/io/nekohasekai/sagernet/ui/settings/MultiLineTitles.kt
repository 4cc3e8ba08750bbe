/*
 * Long preference titles wrap instead of being cut to one line, on every preference of a screen
 * and of the groups inside it.
 */
package io.nekohasekai.sagernet.ui.settings

import androidx.preference.PreferenceGroup

fun enableMultiLineTitles(group: PreferenceGroup) {
    for (i in 0 until group.preferenceCount) {
        val preference = group.getPreference(i)
        preference.isSingleLineTitle = false
        if (preference is PreferenceGroup) enableMultiLineTitles(preference)
    }
}
