/*
 * The launcher icons the user can choose. Each one is a launcher activity-alias of MainActivity
 * (aliasClassName) that AppIconManager enables alone; with it go the picture the icon dialog shows,
 * the glyph of the tile and the notification, the capsule image of the live update and the
 * notification's accent colour.
 */
package io.nekohasekai.sagernet

import android.graphics.Color
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class AppIcon(
    val aliasClassName: String,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
    @DrawableRes val iconRes: Int,
    @DrawableRes val tileIconRes: Int,
    @DrawableRes val islandIconRes: Int,
    val accentColor: Int,
) {
    NEKOBOX_PLUS(
        "io.nekohasekai.sagernet.LauncherNekoBoxPlus", R.string.app_icon_nekobox_plus, R.string.app_icon_nekobox_plus_desc,
        R.drawable.ic_app_icon_light, R.drawable.ic_service_active, R.drawable.ic_live_update_light, Color.parseColor("#2563EB"),
    ),
    LIGHT_MODE(
        "io.nekohasekai.sagernet.LauncherLight", R.string.app_icon_light, R.string.app_icon_light_desc,
        R.drawable.ic_app_icon_light, R.drawable.ic_service_active, R.drawable.ic_live_update_light, Color.parseColor("#2563EB"),
    ),
    DARK_MODE(
        "io.nekohasekai.sagernet.LauncherDark", R.string.app_icon_dark, R.string.app_icon_dark_desc,
        R.drawable.ic_app_icon_dark, R.drawable.ic_service_active, R.drawable.ic_live_update_dark, Color.parseColor("#3B82F6"),
    ),
    CAT_LIGHT(
        "io.nekohasekai.sagernet.LauncherCatLight", R.string.app_icon_cat_light, R.string.app_icon_cat_light_desc,
        R.drawable.ic_app_icon_light, R.drawable.ic_service_active, R.drawable.ic_live_update_light, Color.parseColor("#F59E0B"),
    ),
    CAT_DARK(
        "io.nekohasekai.sagernet.LauncherCatDark", R.string.app_icon_cat_dark, R.string.app_icon_cat_dark_desc,
        R.drawable.ic_app_icon_dark, R.drawable.ic_service_active, R.drawable.ic_live_update_dark, Color.parseColor("#F59E0B"),
    ),
    PHANTOM_CAT(
        "io.nekohasekai.sagernet.LauncherPhantomCat", R.string.app_icon_phantom_cat, R.string.app_icon_phantom_cat_desc,
        R.drawable.ic_app_icon_dark, R.drawable.ic_service_active, R.drawable.ic_live_update_dark, Color.parseColor("#8B5CF6"),
    ),
    TEXT(
        "io.nekohasekai.sagernet.LauncherText", R.string.app_icon_text, R.string.app_icon_text_desc,
        R.drawable.ic_app_icon_dark, R.drawable.ic_service_active, R.drawable.ic_live_update_dark, Color.parseColor("#111827"),
    );

    companion object {
        /** The icon stored under [name], or null for an unknown or missing name. */
        fun fromName(name: String?): AppIcon? = entries.find { it.name == name }
    }
}
