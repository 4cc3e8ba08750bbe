/*
 * Caches a drawing in an offscreen bitmap the size of the drawable bounds and copies it onto the
 * canvas on later draws. Callers mark the cache stale with invalidate or onBoundsChanged. draw
 * repaints into a fresh bitmap only when the cache is stale or the cached bitmap is missing,
 * recycled or a different size, and otherwise reuses it.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class CapsuleBitmapCache {
    private Bitmap bitmap;
    private boolean dirty = true;
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the bitmap when the canvas scales it.
     */
    private final Paint paint = new Paint(2);

    public final Paint getPaint() {
        return this.paint;
    }

    /**
     * A live bitmap of the same size keeps the cache; any other size, or no bitmap at all, forces
     * a repaint on the next draw.
     */
    public final void onBoundsChanged(int width, int height) {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return;
        }
        this.dirty = true;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    public final void draw(Canvas canvasContext, Rect bounds, Function1<? super Canvas, Unit> drawContent) {
        Bitmap target;
        int width = bounds.width();
        int height = bounds.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Too large to cache: draw directly
        if (width > 4096 || height > 512) {
            drawContent.invoke(canvasContext);
            return;
        }
        Bitmap cached = this.bitmap;
        boolean currentGeometry = (cached == null || cached.isRecycled() || cached.getWidth() != width || cached.getHeight() != height) ? false : true;
        if (this.dirty || cached == null || !currentGeometry) {
            try {
                target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError memoryError) {
                // On allocation failure the cache is dropped and dirty stays true, so every later
                // draw retries the allocation.
                this.bitmap = null;
                drawContent.invoke(canvasContext);
                return;
            }
            Canvas bitmapCanvas = new Canvas(target);
            // Shifting by the bounds origin lets drawContent paint in canvas coordinates while the
            // result lands at the bitmap's 0,0; drawBitmap then places it back at left, top.
            bitmapCanvas.translate(-bounds.left, -bounds.top);
            drawContent.invoke(bitmapCanvas);
            this.bitmap = target;
            this.dirty = false;
        } else {
            target = cached;
        }
        canvasContext.drawBitmap(target, bounds.left, bounds.top, this.paint);
    }
}
