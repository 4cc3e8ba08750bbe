/*
 * Shared helpers for the toolbox screens. They build tinted GradientDrawable backgrounds, pick
 * readable text colors by contrast, and style chips and action buttons. They also render QR
 * bitmaps, show a clear-history snackbar with undo, open a number input dialog, and read
 * ConnectivityManager data for the LAN address, gateway and DNS servers. The object keeps no state
 * of its own: the chip stylers call resolveReadableAccentTextColor and the pill builders, and
 * styleActionButton picks its default text colors through resolveHighContrastForeground. History
 * lives as a JSON array string under a caller-given key in DataStore.profileCacheStore, while the
 * QR and network helpers wrap their work in runCatching so that any exception gives null or an
 * empty result.
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import java.net.Inet4Address
import java.nio.charset.StandardCharsets
import org.json.JSONArray

/**
 * 工具箱子页共用的 UI 小助手：圆形/胶囊 Drawable、QR 渲染、编辑器胶囊样式、操作按钮胶囊样式。
 */
object ToolboxUiHelper {

    /**
     * 清空 [key] 对应的历史记录并提供 Snackbar「撤销」：撤销时把原历史合并回该 key（去重并截断到 [maxItems]），
     * 并通过 [onCleared] 回调让调用方刷新界面。
     */
    /** The history kept under [key]; empty when it is missing or not a JSON array. */
    fun readHistory(key: String): List<String> = runCatching {
        // A missing key and malformed JSON take the same failure path, and runCatching turns
        // both into an empty list.
        val array = JSONArray(DataStore.profileCacheStore.getString(key).orEmpty())
        // Entries are trimmed and blanks are dropped, so ["a ", " ", "b"] reads as ["a", "b"].
        ArrayList<String>(array.length()).also { out ->
            for (index in 0 until array.length()) out.add(array.optString(index).trim())
        }.filter { it.isNotEmpty() }
    }.getOrDefault(emptyList())

    /** Puts [entry] first in the history under [key], dropping its older copy, and keeps [maxItems]. */
    fun pushHistory(key: String, entry: String, maxItems: Int) {
        val history = (listOf(entry) + readHistory(key).filter { it != entry }).take(maxItems)
        DataStore.profileCacheStore.putString(key, JSONArray(history).toString())
    }

    /** Fills [row] with a chip per entry; a tap on one puts it in [input]. */
    fun fillHistoryRow(row: ViewGroup, entries: List<String>, input: EditText) {
        row.removeAllViews()
        entries.forEach { entry ->
            row.addView(TextView(row.context).apply {
                text = entry
                setPadding(dp2px(10), dp2px(6), dp2px(10), dp2px(6))
                setOnClickListener {
                    input.setText(entry)
                    input.setSelection(entry.length)
                }
            })
        }
    }

    fun clearHistoryWithUndo(
        anchorView: View,
        key: String,
        maxItems: Int,
        dedupeIgnoreCase: Boolean = false,
        onCleared: () -> Unit,
    ) {
        // The store is taken once, so the undo closure writes back into the same store that the
        // clear used.
        val store = DataStore.profileCacheStore

        /** 读取 [key] 的历史记录，解析失败或缺失时返回空列表。 */
        fun read(): List<String> = readHistory(key)

        val previous = read()
        // With nothing stored there is no write, no callback and no snackbar, so an empty history
        // never offers an undo.
        if (previous.isEmpty()) return
        // Writing an empty array instead of removing the key keeps later reads on the successful
        // parse path.
        store.putString(key, "[]")
        // This runs after the write, so the caller redraws from a store that is already empty.
        onCleared()
        Snackbar.make(anchorView, anchorView.resources.getText(R.string.toolbox_history_cleared), Snackbar.LENGTH_LONG).apply {
            setAction(R.string.undo) {
                // Entries saved after the clear come first, then the old ones, and distinctBy
                // keeps the first occurrence; with ignore-case, ["A"] plus ["a","b"] gives
                // ["A","b"] before take(maxItems) trims the tail.
                val restored = (read() + previous).distinctBy {
                    if (dedupeIgnoreCase) it.lowercase() else it
                }.take(maxItems)
                // JSONArray(Collection) writes the same array-of-strings format that read()
                // parses.
                store.putString(key, JSONArray(restored).toString())
                onCleared()
            }
            show()
        }
    }

    /** 圆形 Drawable（可选描边）。 */
    fun makeCircleDrawable(color: Int, strokeColor: Int = 0, strokeWidth: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            // The stroke is applied only for a positive width, so the default of 0 gives a plain
            // fill and strokeColor is ignored.
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
    }

    /** 图标徽章底：浅色实心胶囊。 */
    fun makeIconBadgeDrawable(color: Int, radius: Float): GradientDrawable {
        // An alpha of 30 out of 255 replaces the color's own alpha, giving a faint wash of the
        // same hue.
        return makePillDrawable(ColorUtils.setAlphaComponent(color, 30), radius)
    }

    /** 圆角 / 胶囊 Drawable（可选描边）。 */
    fun makePillDrawable(color: Int, radius: Float, strokeColor: Int = 0, strokeWidth: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // When the radius is at least half the view height the ends become full semicircles;
            // smaller radii give rounded corners.
            cornerRadius = radius
            setColor(color)
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
    }

    /** 分段选中态背景（品牌色浅底 + 胶囊）。 */
    fun makeSegmentActiveDrawable(context: Context): GradientDrawable {
        val primary = getColorAttr(context, R.attr.colorPrimary)
        // The radius is converted from dp, so the pill keeps the same look across screen
        // densities.
        return makePillDrawable(ColorUtils.setAlphaComponent(primary, 36), dp2px(11).toFloat())
    }

    /** 分段容器背景（极浅灰底 + 大圆角胶囊）。 */
    fun makeSegmentedTrackDrawable(context: Context): GradientDrawable {
        val surfaceTint = getColorAttr(context, android.R.attr.textColorPrimary)
        return makePillDrawable(ColorUtils.setAlphaComponent(surfaceTint, 16), dp2px(14).toFloat())
    }

    /**
     * Material 操作按钮使用的高对比前景色：在深底 / 浅底间选择可读性更高的文字 / 图标色。
     */
    fun resolveHighContrastForeground(background: Int): Int {
        // ORing with Color.BLACK forces the alpha byte to 0xFF, because calculateContrast rejects
        // a translucent background; for example 0x80FFFFFF becomes 0xFFFFFFFF.
        val opaqueBackground = (background or Color.BLACK)
        val blackContrast = ColorUtils.calculateContrast(Color.BLACK, opaqueBackground)
        val whiteContrast = ColorUtils.calculateContrast(Color.WHITE, opaqueBackground)
        // Ties go to black. For 0xFF777777, black gives about 4.7 against white's 4.5, so black is
        // returned.
        return if (blackContrast >= whiteContrast) Color.BLACK else Color.WHITE
    }

    /**
     * 解析淡底分段/标签正文文字的可读颜色：若 [accentColor] 在 surface 上对比度不足 4.5（WCAG），
     * 改用 textColorPrimary。
     */
    fun resolveReadableAccentTextColor(context: Context, accentColor: Int): Int {
        // Surface and accent are both made opaque, so the ratio compares the full colors and the
        // background never trips calculateContrast's opacity check.
        val surface = (getColorAttr(context, R.attr.colorSurface) or Color.BLACK)
        val primary = getColorAttr(context, android.R.attr.textColorPrimary)
        val accent = (accentColor or Color.BLACK)
        val contrast = ColorUtils.calculateContrast(accent, surface)
        // The fallback is textColorPrimary as resolved from the theme; it gets no contrast check
        // of its own.
        return if (contrast >= 4.5) accent else primary
    }

    /**
     * 编辑按钮胶囊的内容：已有文字时显示文字、无文字时显示铅笔小图标。
     * 图标在 [compact] 为 true 时用品牌色，否则用次级正文色；图标加载失败时显示简短文案。
     */
    fun setEditIconOrText(view: TextView, value: String?, compact: Boolean, context: Context) {
        // Null, empty and whitespace-only values all fall through to the icon path.
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            view.text = trimmed
            return
        }
        // mutate() gives this drawable its own state, so tinting it does not recolor other users
        // of the same resource; if the resource cannot load, the short label is shown instead and
        // the method returns.
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_image_edit)?.mutate() ?: run {
            view.setText(R.string.toolbox_custom_short)
            return
        }
        val tint = if (compact) {
            getColorAttr(context, R.attr.colorPrimary)
        } else {
            getColorAttr(context, android.R.attr.textColorSecondary)
        }
        val wrapped = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrapped, tint)
        // Bounds must be set because ImageSpan draws the drawable at its bounds, here a 15dp
        // square.
        val size = dp2px(15)
        wrapped.setBounds(0, 0, size, size)
        // The single space is the character the ImageSpan draws over, and EXCLUSIVE_EXCLUSIVE
        // keeps text typed at either edge out of the span.
        view.text = SpannableString(" ").apply {
            setSpan(ImageSpan(wrapped), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** 纯数字输入对话框：输入值在 [min]..[max] 内才回调。 */
    fun showNumberInputDialog(
        context: Context,
        title: String?,
        hint: String?,
        value: Int,
        min: Int,
        max: Int,
        onValue: (Int) -> Unit,
    ) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(value.toString())
            // The cursor moves to the end, so typing appends to the prefilled value.
            setSelection(text.length)
            setHint(hint)
        }
        val container = FrameLayout(context).apply {
            setPadding(dp2px(22), dp2px(8), dp2px(22), 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(context).apply {
            setTitle(title)
            setView(container)
            // Empty, non-numeric, Int-overflowing or out-of-range text turns into null through
            // toIntOrNull or takeIf, so onValue is skipped and the dialog just closes; with
            // 1..65535, "70000" is dropped.
            setPositiveButton(android.R.string.ok) { _, _ ->
                input.text?.toString()?.trim()?.toIntOrNull()?.takeIf { it in min..max }?.let(onValue)
            }
            // A null listener means Cancel only dismisses the dialog.
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    /**
     * Material 操作按钮按 [active] 切换背景 tint、文字 / 图标色与文案。
     */
    fun styleActionButton(
        button: MaterialButton,
        active: Boolean,
        inactiveColor: Int,
        inactiveText: CharSequence,
        activeText: CharSequence,
        activeColor: Int = 0xFFC62828.toInt(),
        inactiveTextColor: Int = resolveHighContrastForeground(inactiveColor),
        activeTextColor: Int = resolveHighContrastForeground(activeColor),
    ) {
        // The default text colors are computed from their matching backgrounds at call time, so a
        // caller passing only colors still gets black or white text chosen by contrast.
        val color = if (active) activeColor else inactiveColor
        val textColor = if (active) activeTextColor else inactiveTextColor
        button.backgroundTintList = ColorStateList.valueOf(color)
        button.setTextColor(textColor)
        // The icon uses the same color as the text, so both stay readable on the same tint.
        button.iconTint = ColorStateList.valueOf(textColor)
        button.text = if (active) activeText else inactiveText
    }

    /**
     * 横向选项胶囊的选中态应用：选中项加品牌色浅底、可读强调色字并加粗，
     * 未选中项透明底 + 次级灰字。
     */
    fun stylePresetRow(
        chips: List<TextView>,
        selectedIndex: Int,
        context: Context,
    ) {
        // Colors are resolved once before the loop and shared by every chip.
        val primary = getColorAttr(context, R.attr.colorPrimary)
        val selectedText = resolveReadableAccentTextColor(context, primary)
        val normalText = getColorAttr(context, android.R.attr.textColorSecondary)
        val selectedAlpha = ColorUtils.setAlphaComponent(primary, 34)
        // A selectedIndex outside the list, such as -1, leaves every chip unselected.
        chips.forEachIndexed { index, chip ->
            val selected = index == selectedIndex
            // isSelected is set as well, so any state-based resources on the chip follow the same
            // choice.
            chip.isSelected = selected
            if (selected) {
                // Each selected chip gets a new GradientDrawable, so no drawable state is shared
                // between views.
                chip.background = makePillDrawable(selectedAlpha, dp2px(10).toFloat())
                chip.setTextColor(selectedText)
                chip.setTypeface(null, Typeface.BOLD)
            } else {
                // Unselected chips lose their background entirely, which also removes any
                // background set in the layout.
                chip.background = null
                chip.setTextColor(normalText)
                chip.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * 自定义分段控件的选中态应用：把 [selectedIndex] 对应的 chip 标为选中
     * （选中底 + 主色字加粗），其余平铺。
     */
    fun styleSegmentedGroup(
        chips: List<TextView>,
        selectedIndex: Int,
        context: Context,
    ) {
        // The logic matches stylePresetRow, but the selected background comes from
        // makeSegmentActiveDrawable, with an 11dp radius and alpha 36 instead of 10dp and 34.
        val selectedText = resolveReadableAccentTextColor(context, getColorAttr(context, R.attr.colorPrimary))
        val normalText = getColorAttr(context, android.R.attr.textColorSecondary)
        chips.forEachIndexed { index, chip ->
            val selected = index == selectedIndex
            chip.isSelected = selected
            if (selected) {
                // A new drawable is built for each selected chip on each call.
                chip.background = makeSegmentActiveDrawable(context)
                chip.setTextColor(selectedText)
                chip.setTypeface(null, Typeface.BOLD)
            } else {
                chip.background = null
                chip.setTextColor(normalText)
                chip.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * 生成二维码位图（UTF-8、边距 1）。尺寸 [sizePx] 由调用方按目标显示尺寸给出；失败时返回 null。
     */
    fun createQrBitmap(content: String, sizePx: Int, foreground: Int = Color.BLACK, background: Int = Color.WHITE): Bitmap? {
        return runCatching {
            // MARGIN is counted in modules. CHARACTER_SET makes non-ASCII content encode as UTF-8
            // bytes.
            val hints = mapOf(EncodeHintType.CHARACTER_SET to StandardCharsets.UTF_8.name(), EncodeHintType.MARGIN to 1)
            // ZXing can return a matrix larger than requested when sizePx is below the code's
            // module count, so the bitmap size comes from the matrix, not from sizePx; invalid
            // sizes or content that is too long throw and give null.
            val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val width = matrix.width
            val height = matrix.height
            // Pixels are filled row by row at index y*width+x, which matches the stride of width
            // passed to setPixels.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (matrix.get(x, y)) foreground else background
                }
            }
            // ARGB_8888 keeps any alpha in the foreground or background colors.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                it.setPixels(pixels, 0, width, 0, 0, width, height)
            }
        }.getOrNull()
    }

    /**
     * 检测本机局域网 IPv4 地址：排除 VPN 网络，Wi-Fi / 以太网优先，跳过 198.18.x.x 地址。
     */
    fun detectLocalLanIp(context: Context): String? = runCatching {
        // runCatching is inline, so this return exits detectLocalLanIp directly with null.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // VPN networks, networks with unknown capabilities and networks without link properties
        // are skipped before any address is read.
        manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            val preferred = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            // The Boolean sort puts true first and is stable, so Wi-Fi and Ethernet addresses are
            // tried before other transports, in system order within each group.
            preferred to (manager.getLinkProperties(network) ?: return@mapNotNull null)
        }.sortedByDescending { it.first }
            .asSequence()
            .flatMap { (_, linkProperties) -> linkProperties.linkAddresses.asSequence() }
            .mapNotNull { linkAddress ->
                val address = linkAddress.address as? Inet4Address ?: return@mapNotNull null
                // Only routable IPv4 addresses remain; loopback, 169.254 link-local and wildcard
                // addresses are dropped.
                if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isAnyLocalAddress) return@mapNotNull null
                // The sequence is lazy, so scanning stops at the first address that survives the
                // prefix check.
                address.hostAddress?.takeUnless { it.startsWith("198.18.") }
            }
            .firstOrNull()
    }.getOrNull()

    /**
     * 取当前联网（非 VPN）网络的默认网关（IPv4 优先）、DNS 服务器（IPv4 在前，v4 / v6 各最多 2 个，
     * 排除本地、回环、链路本地及 198.18. / fc00: 开头的地址）和接口名。去掉地址中的 %scope 后缀。
     */
    fun detectLocalNetworkEndpoints(context: Context): LocalNetworkEndpoints = runCatching {
        // As above, this return leaves the whole function, here with an empty endpoints result.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return LocalNetworkEndpoints(null, emptyList())
        // 优先取具备 INTERNET 能力的非 VPN 网络，取不到时回退到活动网络
        val ipProperties = manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            // Networks whose link properties are null stay in the list but are passed over by the
            // firstOrNull below.
            network to manager.getLinkProperties(network)
        }.firstOrNull { it.second != null }?.second
            ?: manager.activeNetwork?.let { network ->
                val capabilities = manager.getNetworkCapabilities(network)
                // The active network is used only when its capabilities are known and it is not a
                // VPN.
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    manager.getLinkProperties(network)
                } else {
                    null
                }
            }
            ?: return LocalNetworkEndpoints(null, emptyList())
        var gatewayV4: String? = null
        var gatewayV6: String? = null
        ipProperties.routes.forEach { route ->
            val gateway = route.gateway ?: return@forEach
            if (gateway.isAnyLocalAddress || gateway.isLoopbackAddress) return@forEach
            // A route counts only if it is a default route or its destination prefix length is 0.
            if (!route.isDefaultRoute && route.destination.prefixLength != 0) return@forEach
            // The scope suffix is cut off, so "fe80::1%wlan0" becomes "fe80::1".
            val host = gateway.hostAddress?.substringBefore('%') ?: return@forEach
            if (gateway is Inet4Address) {
                // The first qualifying IPv4 gateway wins, and later ones are ignored; the same
                // rule holds for IPv6.
                if (gatewayV4 == null) gatewayV4 = host
            } else if (gatewayV6 == null) {
                gatewayV6 = host
            }
        }
        val dnsV4 = mutableListOf<String>()
        val dnsV6 = mutableListOf<String>()
        ipProperties.dnsServers.forEach { address ->
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress) return@forEach
            val host = address.hostAddress?.substringBefore('%') ?: return@forEach
            // These are plain text prefix checks, so the IPv6 one matches only addresses whose
            // text begins with "fc00:".
            if (host.startsWith("198.18.") || host.startsWith("fc00:")) return@forEach
            if (address is Inet4Address) {
                // Duplicates are skipped, and each family keeps at most two servers.
                if (host !in dnsV4 && dnsV4.size < 2) dnsV4 += host
            } else if (host !in dnsV6 && dnsV6.size < 2) {
                dnsV6 += host
            }
        }
        // IPv4 servers come first; since each list holds at most two, take(4) never drops one.
        val dnsServers = (dnsV4 + dnsV6).take(4)
        // A blank interface name is reported as null.
        val interfaceName = ipProperties.interfaceName?.takeUnless { it.isBlank() }
        // The IPv6 gateway is used only when no IPv4 gateway was found.
        LocalNetworkEndpoints(gatewayV4 ?: gatewayV6, dnsServers, interfaceName)
    }.getOrDefault(LocalNetworkEndpoints(null, emptyList(), null))

    /** 统一的 VPN 连接态判定：服务不可用或查询失败时回退到 DataStore 中记录的状态。 */
    fun isServiceConnected(service: ISagerNetService?): Boolean =
        service?.let { runCatching { it.state == BaseService.State.Connected.ordinal }.getOrNull() }
            ?: DataStore.serviceState.connected
}
