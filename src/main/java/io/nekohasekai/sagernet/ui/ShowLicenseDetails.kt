/*
 * The licence sheet of the About screen: the licence text bundled in the app's assets (LICENSE),
 * shown by LicenseSheetLoader.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View

internal fun loadLicense(ctx: Context): String =
    ctx.assets.open("LICENSE").bufferedReader().use { it.readText() }

internal suspend fun showLicenseDetails(ctx: Context, anchor: View, fragment: AboutFragment) =
    LicenseSheetLoader(ctx, anchor, fragment).show()
