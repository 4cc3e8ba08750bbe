/*
 * Gives the drawer a rounded outline whose left edge starts drawerRadius pixels outside the view,
 * so only the right-hand corners show rounded.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class DrawerOutlineProvider(private val drawerRadius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(-drawerRadius.toInt(), 0, view.width, view.height, drawerRadius)
    }
}
