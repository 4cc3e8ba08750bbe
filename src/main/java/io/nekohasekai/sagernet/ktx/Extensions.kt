/*
 * Receiver forms of the helpers in Utils.kt, kept in their own file so that both forms can share a
 * name.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes

fun Int.dp2px(): Int = dp2px(this)

fun Context.getColorAttr(@AttrRes attr: Int): Int = getColorAttr(this, attr)

fun Context.getColour(@ColorRes id: Int): Int = getColour(this, id)

fun String.isIpAddress(): Boolean = isIpAddress(this)

fun Throwable.getReadableMessage(): String = readableMessage
