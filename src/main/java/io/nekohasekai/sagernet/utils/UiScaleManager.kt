/*
 * Persists UI scale settings in DataStore: a global scale, a font scale, a switch to ignore the
 * system font size, and six per-area scales. Getters clamp each stored percentage and fall back to
 * 100, or false, if reading throws. wrapContext turns the global and font scales into a
 * configuration override, and the factor methods give per-area multipliers. isDefault,
 * formatSummary and getSignature all describe the clamped values.
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import io.nekohasekai.sagernet.database.DataStore
import kotlin.math.roundToInt

/**
 * 按“区域分组”做快速微调，并提供全局 UI 缩放。
 */
object UiScaleManager {

    // 分区缩放范围（百分比）
    private const val MIN_PARTITION_PCT = 70
    /**
     * A stored area value outside 70–130, such as 150, reads back as 130.
     */
    private const val MAX_PARTITION_PCT = 130
    // 全局缩放范围（百分比）
    private const val MIN_GLOBAL_PCT = 75
    /**
     * Global values clamp to 75–125; font scale uses its own 75–130 range in fontScalePct.
     */
    private const val MAX_GLOBAL_PCT = 125

    // Preset：全局与字体设为同一档位，其余分区重置
    fun applyPreset(globalScalePct: Int) {
        // Input 140 becomes 125 and is stored as both the global and the font scale; the ignore
        // switch is left unchanged.
        val g = globalScalePct.coerceIn(MIN_GLOBAL_PCT, MAX_GLOBAL_PCT)
        DataStore.uiGlobalScale = g
        DataStore.uiFontScale = g
        // 入口分区重置为 100
        DataStore.uiToolbarTitleScale = 100
        DataStore.uiToolbarIconScale = 100
        DataStore.uiTabBarScale = 100
        DataStore.uiDrawerScale = 100
        DataStore.uiProfileCardScale = 100
        DataStore.uiBottomBarScale = 100
    }

    /**
     * runCatching returns 100 if the DataStore read throws; a stored 80 reads back as 80, and 60
     * as 75.
     */
    fun globalScalePct(): Int =
            runCatching { DataStore.uiGlobalScale.coerceIn(MIN_GLOBAL_PCT, MAX_GLOBAL_PCT) }
                    .getOrDefault(100)

    /**
     * The range is wider than the global one, so a stored 130 survives here, though applyPreset
     * never stores more than 125.
     */
    fun fontScalePct(): Int =
            runCatching { DataStore.uiFontScale.coerceIn(75, 130) }
                    .getOrDefault(100)

    fun toolbarTitleScalePct(): Int =
            runCatching { DataStore.uiToolbarTitleScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun toolbarIconScalePct(): Int =
            runCatching { DataStore.uiToolbarIconScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun tabBarScalePct(): Int =
            runCatching { DataStore.uiTabBarScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun drawerScalePct(): Int =
            runCatching { DataStore.uiDrawerScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun profileCardScalePct(): Int =
            runCatching { DataStore.uiProfileCardScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun bottomBarScalePct(): Int =
            runCatching { DataStore.uiBottomBarScale.coerceIn(MIN_PARTITION_PCT, MAX_PARTITION_PCT) }
                    .getOrDefault(100)

    fun ignoreSystemFontScale(): Boolean =
            runCatching { DataStore.uiIgnoreSystemFontScale }
                    .getOrDefault(false)

    fun resetToDefaults() {
        DataStore.uiIgnoreSystemFontScale = false
        DataStore.uiGlobalScale = 100
        DataStore.uiFontScale = 100
        DataStore.uiToolbarTitleScale = 100
        DataStore.uiToolbarIconScale = 100
        DataStore.uiTabBarScale = 100
        DataStore.uiDrawerScale = 100
        DataStore.uiProfileCardScale = 100
        DataStore.uiBottomBarScale = 100
    }

    /**
     * 是否所有设置均为默认值。
     */
    fun isDefault(): Boolean {
        // Compares clamped values: a stored global of 200 reads as 125, so it counts as
        // non-default.
        val ignoreSys = ignoreSystemFontScale()
        if (ignoreSys) return false
        val g = globalScalePct()
        if (g != 100) return false
        if (fontScalePct() != 100) return false
        if (toolbarTitleScalePct() != 100) return false
        if (toolbarIconScalePct() != 100) return false
        if (tabBarScalePct() != 100) return false
        if (drawerScalePct() != 100) return false
        if (profileCardScalePct() != 100) return false
        if (bottomBarScalePct() != 100) return false
        return true
    }

    /**
     * 在设置页 Summary 里展示“人类可读”的当前档位。
     */
    fun formatSummary(): String {
        if (isDefault()) return "标准默认 (100%)"

        val parts = ArrayList<String>(4)
        val g = globalScalePct()
        parts += "全局 ${g}%"
        val f = fontScalePct()
        parts += "字体 ${f}%"
        if (ignoreSystemFontScale()) parts += "已忽略系统大字体"

        // 列出“偏离 100 的分区数量”
        val partitions = listOf(
            toolbarTitleScalePct(),
            toolbarIconScalePct(),
            tabBarScalePct(),
            drawerScalePct(),
            profileCardScalePct(),
            bottomBarScalePct()
        )
        // Counts the areas that are not at 100: title 110 and drawer 90 give 2.
        val adjusted = partitions.count { it != 100 }
        if (adjusted > 0) parts += "已微调 ${adjusted} 处分区"

        // Global 110, font 110 and two changed areas give "全局 110% · 字体 110% · 已微调 2 处分区".
        return parts.joinToString(" · ")
    }

    /**
     * 当前缩放设置的签名（各项以 ":" 连接）。
     */
    fun getSignature(): String {
        // The order is fixed and the boolean prints as true or false, so defaults give
        // "false:100:100:100:100:100:100:100:100".
        return listOf(
            ignoreSystemFontScale(),
            globalScalePct(),
            fontScalePct(),
            toolbarTitleScalePct(),
            toolbarIconScalePct(),
            tabBarScalePct(),
            drawerScalePct(),
            profileCardScalePct(),
            bottomBarScalePct()
        ).joinToString(":")
    }

    /**
     * A stored 85 gives 0.85f; the clamp keeps factors within 0.7f–1.3f.
     */
    fun toolbarTitleFactor(): Float = toolbarTitleScalePct() / 100f
    fun toolbarIconFactor(): Float = toolbarIconScalePct() / 100f
    fun tabBarFactor(): Float = tabBarScalePct() / 100f
    fun drawerFactor(): Float = drawerScalePct() / 100f
    fun profileCardFactor(): Float = profileCardScalePct() / 100f
    fun bottomBarFactor(): Float = bottomBarScalePct() / 100f

    /**
     * 通过 configuration 的 densityDpi 进行“全局缩放”。
     *
     * 注意：
     * - `uiGlobalScale < 100`：缩小（相当于降低 densityDpi）
     * - `uiFontScale != 100`：缩放字体（覆盖 configuration.fontScale）
     * - 另外提供“忽略系统大字体”开关：把 fontScale 归一化为 1.0f，再乘用户字体缩放
     */
    fun wrapContext(base: Context): Context {
        // Any exception while reading settings or building the configuration goes to the catch,
        // which returns base unscaled.
        return try {
            val ignoreSys = ignoreSystemFontScale()
            val g = globalScalePct()
            val f = fontScalePct()
            // With nothing to override, base is returned as is and no new context is created.
            if (!ignoreSys && g == 100 && f == 100) return base

            // 对 density/fontScale 做兜底，避免得到畸形 configuration。
            val systemConfig = Resources.getSystem().configuration
            val systemMetrics = Resources.getSystem().displayMetrics

            // Prefers the system density, then the system display metrics, then base's own metrics
            // whenever an earlier value is not positive.
            val baseDpi = systemConfig.densityDpi.takeIf { it > 0 }
                ?: systemMetrics.densityDpi.takeIf { it > 0 }
                ?: base.resources.displayMetrics.densityDpi

            val baseFontScale = systemConfig.fontScale.takeIf { it > 0f } ?: 1f
            // With ignore on, a system font scale of 1.3 is replaced by 1, which leaves only the
            // user's font factor.
            val effectiveBaseFontScale = if (ignoreSys) 1f else baseFontScale

            val globalFactor = g / 100f
            val fontFactor = f / 100f

            val cfg = Configuration()
            // densityDpi 按比例缩放：数值更小 => 视觉更小；反之更大。
            cfg.densityDpi = (baseDpi * globalFactor).roundToInt().coerceIn(120, 960)
            // A system scale of 1.3 times 130% gives 1.69; with the system size ignored it gives
            // 1.3; the product is capped at 2.0.
            cfg.fontScale = (effectiveBaseFontScale * fontFactor).coerceIn(0.5f, 2.0f)
            // Only density and font scale are set on the override, and base itself is not
            // modified.
            base.createConfigurationContext(cfg)
        } catch (_: Throwable) {
            base
        }
    }
}
