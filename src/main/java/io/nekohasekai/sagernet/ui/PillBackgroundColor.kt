/*
 * The fill of the quick-target pills on the toolbox screens: the theme's surface variant, as the
 * traceroute screen's pills use.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr

fun pillBackgroundColor(context: Context): Int = getColorAttr(context, R.attr.colorSurfaceVariant)
