/*
 * A tile glyph of the user's own: a picture kept as files/custom_tile_icon.png, shown by its alpha
 * channel (the system tints tile icons). The custom icon page applies and resets it.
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
        tileFile(ctx).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }?.extractAlpha()

    /** Keeps [bitmap] as the tile glyph. */
    fun applyTile(ctx: Context, bitmap: Bitmap) {
        tileFile(ctx).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Back to the tile glyph of the app icon. */
    fun resetTile(ctx: Context) {
        tileFile(ctx).delete()
    }
}
