/*
 * Drawn over the group tabs: fades the start and end edges into the background colour, so tabs
 * scrolled past an edge fade out instead of being cut off.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.ktx.dp2px

class TabCapsuleEdgeOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    var edgeColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    private val fadeWidth = 24.dp2px()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val transparent = edgeColor and 0x00FFFFFF
        paint.shader = LinearGradient(0f, 0f, fadeWidth.toFloat(), 0f, edgeColor, transparent, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, fadeWidth.toFloat(), h, paint)
        paint.shader = LinearGradient(w - fadeWidth, 0f, w, 0f, transparent, edgeColor, Shader.TileMode.CLAMP)
        canvas.drawRect(w - fadeWidth, 0f, w, h, paint)
    }
}
