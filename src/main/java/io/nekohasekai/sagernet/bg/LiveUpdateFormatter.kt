/*
 * Fills the live-update notification's four texts (collapsed line, title, content, sub text) from
 * templates with {placeholders}: {profile}, {up}, {down}, {upTotal}, {downTotal}, {duration},
 * {ip}, {country} and {cc}. The templates come from the appearance settings; empty ones fall back
 * to the defaults below.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity

object LiveUpdateFormatter {

    class Templates(val collapsed: String, val title: String, val content: String, val subText: String)

    class LiveUpdateInfo(val values: Map<String, String>)

    private val EGRESS_KEYS = listOf("{ip}", "{country}", "{cc}")

    // The appearance page calls getTemplates(); the notification reads the property.
    @get:JvmName("currentTemplates")
    val templates: Templates
        get() = Templates(
            DataStore.liveUpdateCollapsedFormat.ifEmpty { "↑ {up} ↓ {down}" },
            DataStore.liveUpdateTitleFormat.ifEmpty { "{profile}" },
            DataStore.liveUpdateContentFormat.ifEmpty { "↑ {up} ↓ {down}" },
            DataStore.liveUpdateSubtextFormat.ifEmpty { "{duration}" },
        )

    fun getTemplates(): Templates = templates

    /** The templates a preset of the appearance page's menu writes; unknown keys give the defaults. */
    fun getPresetTemplates(key: String): Templates = when (key) {
        "speed" -> Templates("↑ {up} ↓ {down}", "↑ {up} ↓ {down}", "{profile}", "{duration}")
        "traffic" -> Templates("↑ {upTotal} ↓ {downTotal}", "{profile}", "↑ {upTotal} ↓ {downTotal}", "{duration}")
        "egress" -> Templates("{cc} {ip}", "{profile}", "{country} · {ip}", "↑ {up} ↓ {down}")
        else -> Templates("↑ {up} ↓ {down}", "{profile}", "↑ {up} ↓ {down}", "{duration}")
    }

    /** Sample values for the appearance page's preview, formatted as the notification formats them. */
    fun getMockInfo(ctx: Context): LiveUpdateInfo {
        fun rate(bytes: Long) = ctx.getString(R.string.speed, Formatter.formatFileSize(ctx, bytes))
        return LiveUpdateInfo(
            mapOf(
                "{profile}" to "Tokyo 01",
                "{up}" to rate(128L * 1024),
                "{down}" to rate(2L * 1024 * 1024),
                "{upTotal}" to Formatter.formatFileSize(ctx, 12L * 1024 * 1024),
                "{downTotal}" to Formatter.formatFileSize(ctx, 345L * 1024 * 1024),
                "{duration}" to DateUtils.formatElapsedTime(3723),
                "{ip}" to "203.0.113.7",
                "{country}" to "Japan",
                "{cc}" to "JP",
            )
        )
    }

    fun format(template: String, info: LiveUpdateInfo): String {
        var text = template
        for ((key, value) in info.values) text = text.replace(key, value)
        return text.trim()
    }

    fun buildInfo(
        ctx: Context,
        profile: ProxyEntity?,
        speed: SpeedDisplayData,
        connectStartTime: Long,
        egressIp: String?,
        egressCountry: String?,
        egressCountryCode: String?,
    ): LiveUpdateInfo {
        fun rate(bytes: Long) = ctx.getString(R.string.speed, Formatter.formatFileSize(ctx, bytes))
        return LiveUpdateInfo(
            mapOf(
                "{profile}" to (profile?.displayName() ?: ""),
                "{up}" to rate(speed.txRateProxy),
                "{down}" to rate(speed.rxRateProxy),
                "{upTotal}" to Formatter.formatFileSize(ctx, speed.txTotal),
                "{downTotal}" to Formatter.formatFileSize(ctx, speed.rxTotal),
                "{duration}" to DateUtils.formatElapsedTime((System.currentTimeMillis() - connectStartTime) / 1000),
                "{ip}" to egressIp.orEmpty(),
                "{country}" to egressCountry.orEmpty(),
                "{cc}" to egressCountryCode.orEmpty(),
            )
        )
    }

    fun requiresEgressProbe(t: Templates): Boolean =
        listOf(t.collapsed, t.title, t.content, t.subText).any { text -> EGRESS_KEYS.any { it in text } }

    /** A country name without the flag or code the lookups put around it. */
    fun cleanCountryName(s: String): String =
        s.filter { Character.getType(it) != Character.SURROGATE.toInt() && Character.getType(it) != Character.OTHER_SYMBOL.toInt() }
            .replace(Regex("\\s*\\([A-Za-z]{2}\\)$"), "")
            .trim()

    /** The profile the live update speaks of: the running one, else [fallback]. */
    fun resolveEffectiveProfileId(profile: ProxyEntity?, fallback: Long): Long = profile?.id ?: fallback
}
