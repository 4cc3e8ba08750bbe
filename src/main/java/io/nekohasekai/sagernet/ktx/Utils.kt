/*
 * Small helpers taking their context as an argument: dp to pixels, theme and resource colours, IP
 * literals, error text. Their receiver forms live in Extensions.kt.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.common.net.InetAddresses
import io.nekohasekai.sagernet.database.DataStore
import libcore.HTTPClient

fun dp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun getColorAttr(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

fun getColour(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

fun isIpAddress(value: String): Boolean = InetAddresses.isInetAddress(unwrapIPV6Host(value))

/** "[::1]" gives "::1"; anything else is returned as it is. */
fun unwrapIPV6Host(host: String): String =
    if (host.startsWith("[") && host.endsWith("]")) host.substring(1, host.length - 1) else host

/** The message of a throwable, else its class name, for showing to the user. */
val Throwable.readableMessage: String
    get() = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

/** The User-Agent the app's own HTTP lookups send. */
val USER_AGENT = "OwnBox/${io.nekohasekai.sagernet.BuildConfig.VERSION_NAME}"

/**
 * Sends the client's requests through the running service's mixed inbound (SOCKS5 on
 * DataStore.mixedPort, with its user when it needs one); callers use it only while the service runs.
 */
fun tryProxyOutbound(client: HTTPClient) {
    client.trySocks5(DataStore.mixedPort, DataStore.mixedUsername, DataStore.mixedPassword)
}
