/*
 * Remembers one screen-coordinate point from the latest touch down or up, or from a captured view
 * centre, and hands it out only while it is at most 1.5 s old. The state is static and volatile,
 * so any thread reads the last write. capture and recordTouchEvent both overwrite the same point.
 */
package io.nekohasekai.sagernet.ui.motion;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the most recent touch point, or the center of a captured view, as a short-lived origin.
 */
public final class TouchOriginTracker {
    public static final TouchOriginTracker INSTANCE = new TouchOriginTracker();
    private static final long MAX_ORIGIN_AGE_MS = 1500L;

    private static volatile float lastX = Float.NaN;
    private static volatile float lastY = Float.NaN;
    private static volatile long lastTimestamp;

    private TouchOriginTracker() {
    }

    public static void capture(View source) {
        if (source == null || !source.isAttachedToWindow()) return;
        int[] location = new int[2];
        source.getLocationOnScreen(location);
        float centerX = location[0] + source.getWidth() * 0.5f;
        float centerY = location[1] + source.getHeight() * 0.5f;
        // A centre at or below zero on both axes, as from a view at the screen origin with no
        // size, is ignored and the old point is kept.
        if (centerX > 0f || centerY > 0f) {
            lastX = centerX;
            lastY = centerY;
            lastTimestamp = SystemClock.uptimeMillis();
        }
    }

    public static PointF peekRecentPoint() {
        long now = SystemClock.uptimeMillis();
        // The timestamp starts at 0, so before any record the point counts as stale once uptime
        // passes 1.5 s; the NaN check covers the initial coordinates.
        if (now - lastTimestamp > MAX_ORIGIN_AGE_MS) return null;
        if (Float.isNaN(lastX) || Float.isInfinite(lastX) || Float.isNaN(lastY) || Float.isInfinite(lastY)) return null;
        return new PointF(lastX, lastY);
    }

    public static void recordTouchEvent(MotionEvent event) {
        if (event == null) return;
        int action = event.getActionMasked();
        // Moves and cancels are ignored. Raw coordinates are screen-based, matching
        // getLocationOnScreen in capture.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            lastX = event.getRawX();
            lastY = event.getRawY();
            lastTimestamp = SystemClock.uptimeMillis();
        }
    }
}
