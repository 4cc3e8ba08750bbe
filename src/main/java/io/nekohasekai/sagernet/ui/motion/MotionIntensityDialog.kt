/*
 * Builds a dialog that picks a motion level from 0 to 5, and formats a text summary for any level.
 * show reads the stored level into a local selected variable. It then builds five clickable bar
 * columns and an off pill, and every click goes through updateVisuals, which repaints the summary,
 * bars, labels and pill from that variable alone. The choice leaves the dialog only through
 * onChanged when OK is pressed. formatSummary does not depend on the dialog and indexes the same
 * motion_intensity_levels array by level.
 */
package io.nekohasekai.sagernet.ui.motion

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.utils.Theme

/**
 * 动画强度选择器：一组不等高竖条表达 1..5 档，另有关闭按钮表示 0 档。
 */
object MotionIntensityDialog {

    private const val RECOMMENDED_LEVEL = 3

    /** 档位摘要：竖条字符加档位名，例如 `▮▮▮▯▯  <档位名>`；0 档只返回档位名。 */
    fun formatSummary(context: Context, level: Int = SmoothMotion.level()): String {
        // Out-of-range levels are clamped, so -1 is treated as 0 and 9 as 5; index 0 of the array
        // is the off label.
        val resolved = level.coerceIn(0, 5)
        val levels = context.resources.getStringArray(R.array.motion_intensity_levels)
        // If the array is too short for the level, the off label at index 0 is used instead.
        val label = levels.getOrElse(resolved) { levels[0] }
        if (resolved == 0) return label
        // Levels up to resolved get filled bars and the rest get hollow ones; level 3 gives three
        // filled bars followed by two hollow.
        val bars = buildString(5) {
            for (i in 1..5) append(if (i <= resolved) '▮' else '▯')
        }
        return "$bars  $label"
    }

    /** 弹出选择器；确定后以所选档位回调 [onChanged]，[anchor] 交给 showSmooth。 */
    fun show(context: Context, anchor: View? = null, onChanged: (Int) -> Unit) {
        // 取在弹窗底色上可读的主题色。
        val accent = Theme.resolveReadableThemeColor(
            context, getColorAttr(context, R.attr.colorPrimary), getColorAttr(context, R.attr.popupMenuSurfaceColor),
        )
        val labelColor = getColorAttr(context, android.R.attr.textColorPrimary)
        val dim = getColorAttr(context, android.R.attr.textColorSecondary)
        val cardFill = getColorAttr(context, R.attr.popupMenuSurfaceColor)
        val cardStroke = getColorAttr(context, R.attr.popupMenuStrokeColor)
        // Dark or black themes get a lighter idle bar and a stronger off-pill tint in
        // updateVisuals.
        val isDark = Theme.isBlackTheme(context) || Theme.usingNightMode(context)
        val d = context.resources.displayMetrics.density
        // Converts dp to pixels by truncation; at density 2.75, 28 dp gives 77 px.
        val dp = { v: Float -> (v * d).toInt() }

        val levels = context.resources.getStringArray(R.array.motion_intensity_levels)
        val shortLabels = context.resources.getStringArray(R.array.motion_intensity_short_labels)
        // Captured and changed by the click listeners and read by the OK button; this method never
        // writes DataStore back itself.
        var selected = DataStore.motionEffectLevel.coerceIn(0, 5)

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(8f), dp(20f), dp(8f))
        }

        // 顶部提示文字。
        container.addView(
            TextView(context).apply {
                text = context.getString(R.string.motion_picker_hint)
                textSize = 13f
                setTextColor(dim)
                setPadding(0, 0, 0, dp(12f))
            },
        )

        // Its text and colour are set only by updateVisuals.
        val summary = TextView(context).apply {
            textSize = 15.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, dp(12f))
        }
        container.addView(summary)

        // 一整排不等高竖条，档位 1..5；0(无)走下方 pill。
        val heights = floatArrayOf(22f, 34f, 46f, 60f, 74f)
        // Both lists are filled in level order, so index i means level i + 1, which updateVisuals
        // relies on.
        val stripes = ArrayList<View>(5)
        val labels = ArrayList<TextView>(5)
        val columnRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            setPadding(dp(10f), dp(16f), dp(10f), dp(12f))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 18f * d
                setColor(cardFill)
                setStroke(dp(1f).coerceAtLeast(1), cardStroke)
            }
        }
        // Created before the loop because each column's listener passes it to updateVisuals; its
        // text, style and listener are set after the columns.
        val offPill = TextView(context)
        for (level in 1..5) {
            val cell = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                isClickable = true
                isFocusable = true
                setPadding(dp(4f), dp(6f), dp(4f), dp(2f))
                // A width of zero with weight 1 makes the five columns share the row width
                // equally.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val stripe = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(28f), dp(heights[level - 1])).apply {
                    bottomMargin = dp(8f)
                }
            }
            val label = TextView(context).apply {
                // Falls back to the digit when the short-label array has fewer than five entries.
                text = shortLabels.getOrElse(level - 1) { level.toString() }
                textSize = 11.5f
                gravity = Gravity.CENTER
                maxLines = 1
            }
            cell.addView(stripe)
            cell.addView(label)
            // Sets the level and repaints at once, then plays a haptic and pop animations on the
            // tapped stripe and on the whole row, passing the level along.
            cell.setOnClickListener {
                selected = level
                updateVisuals(levels, selected, summary, dim, accent, isDark, stripes, labels, labelColor, offPill, d, dp)
                SmoothMotion.performSubtleHaptic(it)
                SmoothMotion.playTapPop(stripe, 0.74f, level)
                SmoothMotion.playTapPop(columnRow, 0.95f, level)
            }
            stripes.add(stripe)
            labels.add(label)
            columnRow.addView(cell)
        }
        container.addView(columnRow)

        offPill.apply {
            text = context.getString(R.string.motion_turn_off_btn)
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(18f), dp(9f), dp(18f), dp(9f))
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(12f)
            }
            // Choosing off repaints but plays no haptic or animation, unlike the columns.
            setOnClickListener {
                selected = 0
                updateVisuals(levels, selected, summary, dim, accent, isDark, stripes, labels, labelColor, offPill, d, dp)
            }
        }
        container.addView(offPill)

        // Paints the starting state from the stored level before the dialog appears.
        updateVisuals(levels, selected, summary, dim, accent, isDark, stripes, labels, labelColor, offPill, d, dp)

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.motion_effect_level)
            .setView(container)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> onChanged(selected) }
        SmoothMotion.showSmooth(builder, anchor)
    }

    /**
     * Redraws everything derived from selected. It runs once at setup and after every click, so it
     * replaces each background, colour and typeface instead of adjusting the previous ones.
     */
    private fun updateVisuals(
        levels: Array<String>,
        selected: Int,
        summary: TextView,
        dim: Int,
        accent: Int,
        isDark: Boolean,
        stripes: List<View>,
        labels: List<TextView>,
        labelColor: Int,
        offPill: TextView,
        density: Float,
        dp: (Float) -> Int,
    ) {
        // Level 0 shows only the off label; other levels are prefixed with their number, so
        // selected 4 shows 4 followed by levels[4].
        summary.text = if (selected == 0) {
            levels.getOrElse(0) { levels[0] }
        } else {
            "$selected 档 · ${levels.getOrElse(selected) { levels[0] }}"
        }
        summary.setTextColor(if (selected == 0) dim else accent)

        // Colour for unlit bars and the unselected pill: translucent white on dark themes, a
        // translucent dark tone on light ones.
        val barIdle = if (isDark) Color.argb(58, 255, 255, 255) else Color.argb(38, 15, 23, 42)
        stripes.forEachIndexed { i, stripe ->
            val level = i + 1
            // Bars at or below the selection are lit. With selected 3, bar 3 is full accent, bars
            // 1 and 2 are accent at alpha 190, and bars 4 and 5 stay idle; with selected 0 nothing
            // is lit.
            val lit = selected >= level
            val isSelected = selected == level
            val fill = when {
                !lit -> barIdle
                isSelected -> accent
                else -> ColorUtils.setAlphaComponent(accent, 190)
            }
            stripe.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 9f * density
                setColor(fill)
            }
            // Labels follow the same three states: accent when selected, primary text when lit,
            // secondary text otherwise.
            labels[i].setTextColor(if (isSelected) accent else if (lit) labelColor else dim)
            labels[i].setTypeface(null, if (isSelected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }

        val offSelected = selected == 0
        // When selected, the pill gets an accent-tinted fill and an accent outline at least 1 px
        // wide; otherwise it gets the idle fill with no outline.
        offPill.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A radius far beyond half the pill's height rounds its ends fully.
            cornerRadius = 99f * density
            if (offSelected) {
                setColor(ColorUtils.setAlphaComponent(accent, if (isDark) 52 else 28))
                setStroke(dp(1.2f).coerceAtLeast(1), accent)
            } else {
                setColor(barIdle)
            }
        }
        offPill.setTextColor(if (offSelected) accent else dim)
        offPill.setTypeface(null, if (offSelected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }
}
