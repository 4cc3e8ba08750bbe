/*
 * Draws a decorative backdrop of 15 stroked wave curves over a soft radial glow, all in one blue
 * tint. onSizeChanged builds the glow shader and rebuilds every path for the current size. onDraw
 * only paints what was prepared there, so nothing is recomputed per frame.
 */
package io.nekohasekai.sagernet.ui.about;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public final class AboutWaveView extends View {

    private final int tint = Color.rgb(0x56, 0x97, 0xE4);
    private final List<Path> waves = new ArrayList<>(15);
    private final Paint halo = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        for (int i = 0; i < 15; i++) waves.add(new Path());
        line.setStyle(Paint.Style.STROKE);
        line.setColor(tint);
        line.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
    }

    public AboutWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Fills the whole canvas with the radial glow before the translate, so the glow stays
        // centred while the waves move.
        canvas.drawPaint(halo);
        // Shifts every wave up by 15 of the 110 design units.
        canvas.translate(0f, -getHeight() * 0.13636364f);

        int alpha = 35;
        // Alpha climbs 35, 39, and so on up to 91 for the fifteenth path, so later curves draw
        // more opaque.
        for (Object element : waves) {
            line.setAlpha(alpha);
            alpha += 4;
            canvas.drawPath((Path) element, line);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero dimension keeps the previous paths and shader.
        if (w == 0 || h == 0) return;
        // Curves are laid out in a 396 x 110 design space and scaled to the view size.
        float kx = w / 396f;
        float ky = h / 110f;
        halo.setShader(new RadialGradient(w / 2f,
                h / 2f, h * 0.74f,
                ColorUtils.setAlphaComponent(tint, 0x2E),
                ColorUtils.setAlphaComponent(tint, 0),
                Shader.TileMode.CLAMP));

        int index = 0;
        for (Object element : waves) {
            Path p = (Path) element;
            p.rewind();
            // Each curve starts at x -12 and ends at x 410, outside the 0..396 design width, so
            // both ends run off the edges. The index shifts the control points: the start y is 74
            // for the first path and 97.8 for the fifteenth, while every curve passes through
            // (194, 70).
            p.moveTo(-12 * kx, (74f + 1.7f * index) * ky);
            p.cubicTo(54 * kx, (84f - 5.1f * index) * ky,
                    94 * kx, (9f + 6f * index) * ky,
                    194 * kx, 70 * ky);
            p.cubicTo(294 * kx, (131f - 6f * index) * ky,
                    319 * kx, (110f - 7.5f * index) * ky,
                    410 * kx, (47f + 3.4f * index) * ky);
            index++;
        }
    }
}
