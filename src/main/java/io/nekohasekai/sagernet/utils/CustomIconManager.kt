/*
 * A tile glyph of the user's own: a picture kept as files/custom_tile_icon.png, shown by its alpha
 * channel (the system tints tile icons).
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object CustomIconManager {

    private fun tileFile(ctx: Context) = File(ctx.filesDir, "custom_tile_icon.png")

    fun isTileApplied(ctx: Context): Boolean = tileFile(ctx).isFile

    fun loadTileAlphaBitmap(ctx: Context): Bitmap? =
        BitmapFactory.decodeFile(tileFile(ctx).path)?.extractAlpha()
}
