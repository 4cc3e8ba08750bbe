/*
 * Draws one floating capsule (shadow, fill and stroke) inside the drawable's bounds shrunk by
 * per-side insets, handing the painting to FloatingCapsuleRenderer through a bitmap cache. Bounds
 * changes are passed on to the cache, and alpha and color filter go to the cache's paint instead
 * of the capsule paints. updateStyle compares each style value and only invalidates the cache and
 * redraws when something actually changed, so repeated calls with the same values cost nothing.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class SingleFloatingCapsuleDrawable(
    private var fillColor: Int,
    private var strokeColor: Int,
    private var strokeWidthPx: Float,
    private var cornerRadiusPx: Float,
    private var insetLeft: Int,
    private var insetTop: Int,
    private var insetRight: Int,
    private var insetBottom: Int,
    private var isDark: Boolean,
    private val density: Float,
    private var shadowBaseColor: Int = Color.BLACK
) : Drawable() {

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    /**
     * Handed to the renderer as its temp rect on every draw, so no RectF is allocated per frame.
     */
    private val scratchRect = RectF()
    private val bitmapCache = CapsuleBitmapCache()

    /**
     * 渲染单个悬浮胶囊到位图缓存中
     */
    override fun draw(canvas: Canvas) {
        val currentBounds = bounds

        // The lambda does the capsule painting for the cache; it gets the cache's target canvas,
        // not the one passed to draw.
        bitmapCache.draw(canvas, currentBounds) { targetCanvas ->
            val left = (currentBounds.left + insetLeft).toFloat()
            // Insets shrink each side, e.g. bounds 0..200 wide with insetLeft 8 and insetRight 8
            // give a capsule from 8 to 192.
            val top = (currentBounds.top + insetTop).toFloat()
            val right = (currentBounds.right - insetRight).toFloat()
            // The cap below keeps the ends round: radius 40 with height 60 becomes 30, which makes
            // semicircular ends.
            val bottom = (currentBounds.bottom - insetBottom).toFloat()
            // 圆角半径不超过高度的一半
            val splitCapsuleCapPx = cornerRadiusPx.coerceAtMost((bottom - top) * 0.5f)

            // The three paints are reused on every draw and configured by the renderer from the
            // colors and width passed here.
            FloatingCapsuleRenderer.drawFloatingCapsule(
                canvas = targetCanvas,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                cornerRadius = splitCapsuleCapPx,
                fillColor = fillColor,
                strokeColor = strokeColor,
                strokeWidthPx = strokeWidthPx,
                shadowBaseColor = shadowBaseColor,
                isDark = isDark,
                density = density,
                shadowPaint = shadowPaint,
                fillPaint = fillPaint,
                strokePaint = strokePaint,
                tempRect = scratchRect,
                isEdgePressEnabled = false
            )
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The cache learns the new pixel size here, before the next draw.
        bitmapCache.onBoundsChanged(bounds.width(), bounds.height())
    }

    override fun setAlpha(alpha: Int) {
        // Same alpha skips invalidateSelf, avoiding needless redraws.
        if (bitmapCache.paint.alpha != alpha) {
            bitmapCache.paint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Filter and alpha act on the cached image as a whole, so the capsule itself need not be
        // re-rendered.
        bitmapCache.paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    fun updateStyle(
        fillColor: Int,
        strokeColor: Int,
        strokeWidthPx: Float,
        cornerRadiusPx: Float,
        insetLeft: Int,
        insetTop: Int,
        insetRight: Int,
        insetBottom: Int,
        isDark: Boolean,
        shadowBaseColor: Int = Color.BLACK
    ) {
        var changed = false
        if (this.fillColor != fillColor) {
            this.fillColor = fillColor
            changed = true
        }
        if (this.strokeColor != strokeColor) {
            this.strokeColor = strokeColor
            changed = true
        }
        // Width changes of 0.05px or less are ignored, keeping the old value.
        if (Math.abs(this.strokeWidthPx - strokeWidthPx) > 0.05f) {
            this.strokeWidthPx = strokeWidthPx
            changed = true
        }
        // Radius uses a wider 0.4px tolerance, e.g. 12.0 to 12.3 keeps 12.0 and triggers nothing.
        if (Math.abs(this.cornerRadiusPx - cornerRadiusPx) > 0.4f) {
            this.cornerRadiusPx = cornerRadiusPx
            changed = true
        }
        if (this.insetLeft != insetLeft) { this.insetLeft = insetLeft; changed = true }
        if (this.insetTop != insetTop) { this.insetTop = insetTop; changed = true }
        if (this.insetRight != insetRight) { this.insetRight = insetRight; changed = true }
        if (this.insetBottom != insetBottom) { this.insetBottom = insetBottom; changed = true }
        if (this.isDark != isDark) { this.isDark = isDark; changed = true }
        if (this.shadowBaseColor != shadowBaseColor) {
            this.shadowBaseColor = shadowBaseColor
            changed = true
        }
        
        if (changed) {
            // The cache is cleared first so the redraw requested next paints with the new style.
            bitmapCache.invalidate()
            invalidateSelf()
        }
    }
}
