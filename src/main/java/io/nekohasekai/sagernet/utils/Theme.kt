/*
 * The app theme and night mode. appTheme picks the palette (most palettes follow the theme's
 * primary colour; white, light gray and black have rules of their own on some screens), nightTheme
 * picks follow-system, always night or never night. resolveReadableThemeColor moves a colour
 * toward black or white until it reads against a background.
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.getColorAttr

object Theme {

    // appTheme values that screens treat specially; every other value is a coloured palette.
    const val WHITE = 1
    const val LIGHT_GRAY = 2
    const val BLACK = 3

    // nightTheme values.
    const val NIGHT_FOLLOW_SYSTEM = 0
    const val NIGHT_YES = 1
    const val NIGHT_NO = 2

    private var nightMode: Int? = null

    /** The night mode in force: read from DataStore once, then kept by whoever changes it. */
    var currentNightMode: Int
        get() = nightMode ?: DataStore.nightTheme.also { nightMode = it }
        set(value) {
            nightMode = value
        }

    /** The palettes appTheme picks, in its values' order; an unknown value gets the first. */
    val PALETTES = intArrayOf(
        R.style.Theme_SagerNet,
        R.style.Theme_SagerNet_White,
        R.style.Theme_SagerNet_LightGray,
        R.style.Theme_SagerNet_Black,
        R.style.Theme_SagerNet_Pink,
        R.style.Theme_SagerNet_Blue,
        R.style.Theme_SagerNet_Green,
        R.style.Theme_SagerNet_Orange,
    )

    fun getTheme(): Int = PALETTES.getOrElse(DataStore.appTheme) { PALETTES[0] }

    fun apply(context: Context) {
        context.setTheme(getTheme())
    }

    /** The black palette is a night palette whatever nightTheme says. */
    fun applyNightTheme() {
        AppCompatDelegate.setDefaultNightMode(
            when {
                DataStore.appTheme == BLACK -> AppCompatDelegate.MODE_NIGHT_YES
                currentNightMode == NIGHT_YES -> AppCompatDelegate.MODE_NIGHT_YES
                currentNightMode == NIGHT_NO -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    fun usingNightMode(context: Context): Boolean = DataStore.appTheme == BLACK || when (currentNightMode) {
        NIGHT_YES -> true
        NIGHT_NO -> false
        else -> context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
    }

    fun isBlackTheme(context: Context): Boolean = DataStore.appTheme == BLACK

    fun isWhiteTheme(context: Context): Boolean = DataStore.appTheme == WHITE

    fun isLightGrayTheme(context: Context): Boolean = DataStore.appTheme == LIGHT_GRAY

    fun getPrimaryColor(context: Context): Int = getColorAttr(context, R.attr.colorPrimary)

    /**
     * [color] itself when its contrast against [background] reaches [minContrast]; otherwise the
     * first tenth-step blend toward black (light backgrounds) or white (dark ones) that does.
     */
    fun resolveReadableThemeColor(
        context: Context,
        color: Int,
        background: Int = getColorAttr(context, R.attr.colorSurface),
        minContrast: Double = 4.5,
    ): Int {
        // calculateContrast needs an opaque background, and the colour is judged as drawn opaque.
        val bg = background or Color.BLACK
        val opaque = color or Color.BLACK
        if (ColorUtils.calculateContrast(opaque, bg) >= minContrast) return color
        val target = if (ColorUtils.calculateLuminance(bg) > 0.5) Color.BLACK else Color.WHITE
        for (step in 1..10) {
            val blended = ColorUtils.blendARGB(opaque, target, step / 10f)
            if (ColorUtils.calculateContrast(blended, bg) >= minContrast) return blended
        }
        return target
    }
}
