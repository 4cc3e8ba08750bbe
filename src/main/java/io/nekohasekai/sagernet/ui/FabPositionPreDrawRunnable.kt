/*
 * Smooths a FAB jump caused by layout: before drawing, it compares the view's new position with
 * the one captured earlier and passes any offset to SmoothMotion.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import io.nekohasekai.sagernet.ui.motion.SmoothMotion

import kotlin.math.abs

/**
 * Runs on pre-draw after layout has moved the FAB.
 * If it moved by more than a pixel, animates it from its previous position to smooth out the jump.
 */
internal class FabPositionPreDrawRunnable(
    private val view: View,
    private val prevLeft: Int,
    private val prevTop: Int,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        // This is the offset from the new position back to the old one; for example, prevLeft 100
        // and left 90 give 10.
        val dx = prevLeft - view.left
        val dy = prevTop - view.top
        if (abs(dx) <= 1f && abs(dy) <= 1f) return
        SmoothMotion.animateFabMoveDelta(view, dx.toFloat(), dy.toFloat(), activity.lastFabScrollTransY)
    }
}
