/*
 * Rule-set helpers shared by the settings pages: the auto-update interval is kept as a whole
 * number followed by "m" (minutes) or "h" (hours), with "0" meaning off.
 */
package io.nekohasekai.sagernet.route

import android.content.Context
import io.nekohasekai.sagernet.R

object RuleSets {

    private val INTERVAL = Regex("^(\\d+)([mh])$")

    /** "15M " gives "15m", "0" and "0h" give "0"; blank or malformed text gives null. */
    fun normalizeUpdateInterval(value: String): String? {
        val text = value.trim().lowercase()
        if (text == "0") return "0"
        val match = INTERVAL.matchEntire(text) ?: return null
        val number = match.groupValues[1].toLongOrNull() ?: return null
        return if (number == 0L) "0" else "$number${match.groupValues[2]}"
    }

    /** The interval as the settings page shows it; anything that is not a valid interval is off. */
    fun formatUpdateInterval(context: Context, value: String): CharSequence {
        val normalized = normalizeUpdateInterval(value)
        if (normalized == null || normalized == "0") {
            return context.getString(R.string.rule_set_auto_update_off)
        }
        val number = normalized.dropLast(1).toLong()
        return if (normalized.endsWith("h")) {
            context.getString(R.string.rule_set_auto_update_every_hours, number)
        } else {
            context.getString(R.string.rule_set_auto_update_every_minutes, number)
        }
    }
}
