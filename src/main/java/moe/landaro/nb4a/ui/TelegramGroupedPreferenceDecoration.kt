/*
 * Draws preference lists as rounded cards, where each run of non-category rows between
 * PreferenceCategory headers forms one group. During layout, getItemOffsets sets each row's
 * margins and also changes the view itself: it styles headers, sizes rows and installs a ripple
 * whose corners match the card. At draw time, onDraw paints one filled, stroked rounded rectangle
 * behind each visible group, and onDrawOver draws inset dividers between rows of the same group.
 * All three find group edges the same way, by checking the neighbouring items in
 * mVisiblePreferences. applyTo paints the backdrop and registers at most one instance per list.
 */
package moe.landaro.nb4a.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.RecyclerView

import com.ownbox.app.R

import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ui.motion.SmoothMotion
import io.nekohasekai.sagernet.utils.Theme

import java.util.Arrays

import kotlin.ranges.coerceAtLeast

class TelegramGroupedPreferenceDecoration(
    private val context: Context,
    private val styleFormText: Boolean = false,
) : RecyclerView.ItemDecoration() {

    /**
     * A ripple that remembers the edges and highlight color it was built for, so applyGroupRipple
     * can see that a row already has a matching background and skip rebuilding it; it has no mask
     * layer, so the rounded content layer bounds the ripple.
     */
    class CachedGroupRippleDrawable(
        val isFirst: Boolean,
        val isLast: Boolean,
        val rippleColor: Int,
        backgroundDrawable: GradientDrawable
    ) : RippleDrawable(
        ColorStateList.valueOf(rippleColor),
        null,
        backgroundDrawable
    )

    companion object {
        /**
         * Paints the list, its parent and, unless it is one of the two named roots, its
         * grandparent with the same backdrop, then adds a decoration only if none of this type is
         * present, so repeated calls never stack duplicates.
         */
        fun applyTo(recyclerView: RecyclerView) {
            val bgColor = resolvedBgColor(recyclerView.context)
            recyclerView.setBackgroundColor(bgColor)
            // Paint the direct parent as well so no other color shows through its padding.
            (recyclerView.parent as? View)?.setBackgroundColor(bgColor)
            // Also paint the grandparent unless it is the fragment_holder / settings root.
            (recyclerView.parent?.parent as? View)?.let { ancestor ->
                if (ancestor.id != R.id.fragment_holder && ancestor.id != R.id.settings) {
                    ancestor.setBackgroundColor(bgColor)
                }
            }
            SmoothMotion.attachSmoothOverscroll(recyclerView)
            // Skip if already registered.
            for (i in 0 until recyclerView.itemDecorationCount) {
                if (recyclerView.getItemDecorationAt(i) is TelegramGroupedPreferenceDecoration) return
            }
            recyclerView.addItemDecoration(TelegramGroupedPreferenceDecoration(recyclerView.context))
        }

        /**
         * Black theme is tested first, so it wins over night mode; getItemOffsets also uses this
         * color as the background that header text must stay readable against.
         */
        fun resolvedBgColor(context: Context): Int = when {
            Theme.isBlackTheme(context) -> android.graphics.Color.BLACK
            Theme.usingNightMode(context) -> android.graphics.Color.parseColor("#121212")
            else -> android.graphics.Color.parseColor("#F5F5F7")
        }
    }

    private val density = context.resources.displayMetrics.density
    private val cardRadius = dp2px(21).toFloat()
    /**
     * Outline width is 0.7dp but never below one pixel, e.g. 1px at density 1 and 2.1px at density
     * 3.
     */
    private val strokeWidth = (density * 0.7f).coerceAtLeast(1f)
    private val marginHorizontal = dp2px(16)
    private val sectionTypeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@TelegramGroupedPreferenceDecoration.strokeWidth
    }

    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.5f * density  // 0.5dp hairline
    }

    /**
     * Called on every getItemOffsets pass, so it returns early when the current background is a
     * CachedGroupRippleDrawable with the same edges and highlight color; otherwise it replaces the
     * row background.
     */
    private fun applyGroupRipple(view: View, isFirst: Boolean, isLast: Boolean) {
        val rColor = getColorAttr(context, R.attr.colorControlHighlight)
        val currentFg = view.background
        if (currentFg is CachedGroupRippleDrawable) {
            if (currentFg.isFirst == isFirst && currentFg.isLast == isLast && currentFg.rippleColor == rColor) {
                return
            }
        }

        // GradientDrawable radii are four x/y pairs ordered top-left, top-right, bottom-right,
        // bottom-left, so a first row rounds indices 0-3 (top corners), a last row 4-7 (bottom
        // corners), a single-row group all eight, and middle rows stay square.
        val radii = FloatArray(8)
        if (isFirst && isLast) {
            Arrays.fill(radii, 0, 8, cardRadius)
        } else if (isFirst) {
            radii[0] = cardRadius;            radii[1] = cardRadius
            radii[2] = cardRadius;            radii[3] = cardRadius
        } else if (isLast) {
            radii[4] = cardRadius;            radii[5] = cardRadius
            radii[6] = cardRadius;            radii[7] = cardRadius
        }
        
        val maskDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = radii
            setColor(android.graphics.Color.WHITE)
        }
        view.background = CachedGroupRippleDrawable(isFirst, isLast, rColor, maskDrawable)
    }

    /**
     * Unknown positions, other adapter types and null items get no offsets; for the rest, this
     * sets offsets and also changes the child's background, padding, minimum height and text
     * styling.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        val adapter = parent.adapter as? PreferenceGroupAdapter ?: return
        val item = adapter.getItem(position) ?: return

        if (item is PreferenceCategory) {
            // Section header: self-styled text and paddings
            outRect.left = dp2px(16)
            outRect.right = dp2px(16)
            // A header gets 8dp above it when it is the first item and 10dp otherwise.
            outRect.top = if (position == 0) dp2px(8) else dp2px(10)
            outRect.bottom = dp2px(2)
            view.background = null // Make transparent so background color backdrop shows

            val titleView = view.findViewById<TextView>(android.R.id.title)
            // White, light-gray and black themes use one fixed gray in black or night mode and
            // another otherwise; every other theme uses its primary color, which
            // resolveReadableThemeColor then adjusts against the backdrop.
            val sectionColor = when {
                Theme.isWhiteTheme(context) || Theme.isLightGrayTheme(context) || Theme.isBlackTheme(context) ->
                    if (Theme.isBlackTheme(context) || Theme.usingNightMode(context)) {
                        android.graphics.Color.parseColor("#9CA3AF")
                    } else {
                        android.graphics.Color.parseColor("#6E6E77")
                    }
                else -> Theme.getPrimaryColor(context)
            }
            titleView?.setTextColor(Theme.resolveReadableThemeColor(context, sectionColor, resolvedBgColor(context)))
            titleView?.setTypeface(sectionTypeface)
        } else {
            // Card group items
            outRect.right = marginHorizontal
            // A row starts a group if it is first or follows a header, and ends one if it is the
            // last visible preference or precedes a header; e.g. with headers at 2 and 6, row 3 is
            // first, row 5 is last and row 4 is neither, and the short-circuit keeps position + 1
            // from being read at the last index.
            val isFirst = position == 0 || adapter.getItem(position - 1) is PreferenceCategory
            val isLast = position == adapter.itemCount - 1 || adapter.getItem(position + 1) is PreferenceCategory

            outRect.left = marginHorizontal
            // Only a group's outer edges get vertical spacing, so the rows inside touch and read
            // as one block.
            outRect.top = if (isFirst) dp2px(2) else 0
            outRect.bottom = if (isLast) dp2px(8) else 0

            // Ripple shaped to match the card corners
            applyGroupRipple(view, isFirst, isLast)

            // Standard row height and vertical padding; rows with a summary get more height.
            var rowHeightDp = 54
            // A visible, non-blank summary raises the minimum height from 54dp to 66dp, while the
            // padding stays 6dp in both cases.
            var topBottomPaddingDp = 6
            
            val summaryView = view.findViewById<TextView>(android.R.id.summary)
            if (summaryView != null && summaryView.visibility == View.VISIBLE && !summaryView.text.isNullOrBlank()) {
                rowHeightDp = 66
            }

            val targetHeight = dp2px(rowHeightDp)
            // Each write is skipped when the value already matches, so repeated layout passes
            // don't reapply unchanged values.
            if (view.minimumHeight != targetHeight) {
                view.minimumHeight = targetHeight
            }

            val paddingVerticalPx = dp2px(topBottomPaddingDp)
            if (view.paddingTop != paddingVerticalPx || view.paddingBottom != paddingVerticalPx) {
                view.setPaddingRelative(view.paddingStart, paddingVerticalPx, view.paddingEnd, paddingVerticalPx)
            }


            // Form text mode configuration
            val titleView = view.findViewById<TextView>(android.R.id.title)
            // Form-text mode gives titles the header typeface and fixes summaries at 13sp;
            // otherwise both are left as they are.
            if (styleFormText) {
                titleView?.setTypeface(sectionTypeface)
                summaryView?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
            }

            // Cap the vertical padding of the title wrapper container
            val titleContainer = titleView?.parent as? View
            // The title's wrapper is capped at 4dp padding top and bottom, and smaller padding is
            // kept; the row itself is excluded because its padding was just set to 6dp.
            if (titleContainer != null && titleContainer != view) {
                if (titleContainer.paddingTop > dp2px(4) || titleContainer.paddingBottom > dp2px(4)) {
                    titleContainer.setPaddingRelative(
                        titleContainer.paddingStart,
                        dp2px(4),
                        titleContainer.paddingEnd,
                        dp2px(4)
                    )
                }
            }
        }
    }

    /**
     * Walks the visible children in order, collecting consecutive rows into a run and drawing each
     * run as one card when a header or a group's last row is reached. Colors are chosen from the
     * theme on every frame.
     */
    override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val adapter = parent.adapter as? PreferenceGroupAdapter ?: return
        if (parent.childCount == 0) return

        val isBlackTheme = Theme.isBlackTheme(context)
        val isNightMode = Theme.usingNightMode(context)
        val fill = when {
            isBlackTheme    -> android.graphics.Color.parseColor("#141416")
            isNightMode     -> android.graphics.Color.parseColor("#1E1E22")
            else            -> android.graphics.Color.WHITE
        }
        val stroke = when {
            isBlackTheme    -> android.graphics.Color.parseColor("#18FFFFFF")
            isNightMode     -> android.graphics.Color.parseColor("#16FFFFFF")
            else            -> android.graphics.Color.parseColor("#0F000000")
        }
        fillPaint.color = fill
        strokePaint.color = stroke


        var activeGroupFirst: View? = null
        var activeGroupLast: View? = null
        var activeGroupFirstIsGroupStart = false
        var activeGroupLastIsGroupEnd = false

        // Spans from the first collected child to the last, using the first child's horizontal
        // bounds. When the run doesn't start at the real group start, because the group's top is
        // scrolled away, the top is extended by twice the radius (42dp at 21dp) so the rounded
        // corners fall above the visible rows; the bottom is handled the same way. Adding
        // translationY lets the card follow animated rows, and the state is reset for the next
        // run.
        fun flushActiveGroup() {
            val first = activeGroupFirst ?: return
            val last = activeGroupLast ?: return

            val left = first.left.toFloat()
            val right = first.right.toFloat()
            val top = first.top.toFloat() + if (activeGroupFirstIsGroupStart) 0f else -cardRadius * 2
            val bottom = last.bottom.toFloat() + if (activeGroupLastIsGroupEnd) 0f else cardRadius * 2
            cardRect.set(left, top + first.translationY, right, bottom + last.translationY)
            canvas.drawRoundRect(cardRect, cardRadius, cardRadius, fillPaint)
            canvas.drawRoundRect(cardRect, cardRadius, cardRadius, strokePaint)

            activeGroupFirst = null
            activeGroupLast = null
            activeGroupFirstIsGroupStart = false
            activeGroupLastIsGroupEnd = false
        }

        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            val item = adapter.getItem(position) ?: continue
            if (item is PreferenceCategory) {
                flushActiveGroup()
                continue
            }

            val isFirst = position == 0 || adapter.getItem(position - 1) is PreferenceCategory
            val isLast = position == adapter.itemCount - 1 || adapter.getItem(position + 1) is PreferenceCategory

            if (activeGroupFirst == null) {
                activeGroupFirst = child
                activeGroupFirstIsGroupStart = isFirst
            }
            activeGroupLast = child
            activeGroupLastIsGroupEnd = isLast

            // Closing the run at the group's last row keeps the next group from joining this card.
            if (isLast) {
                flushActiveGroup()
            }

        }

        // Draws the open run whose group continues below the last visible child.
        flushActiveGroup()
    }

    /**
     * Shared by every flush, so no RectF is allocated per card per frame.
     */
    private val cardRect = RectF()

    /**
     * Draws a hairline under each row that is followed by another row of the same group, so
     * nothing appears under headers or a group's last row. The insets are 58dp at the start and
     * 16dp at the end, swapped in RTL because the drawing uses left and right coordinates.
     */
    override fun onDrawOver(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val adapter = parent.adapter as? PreferenceGroupAdapter ?: return

        val isBlackTheme = Theme.isBlackTheme(context)
        val isNightMode = Theme.usingNightMode(context)
        dividerPaint.color = when {
            isBlackTheme    -> android.graphics.Color.parseColor("#16FFFFFF")
            isNightMode     -> android.graphics.Color.parseColor("#14FFFFFF")
            else            -> android.graphics.Color.parseColor("#0F000000")
        }
        val marginStart = dp2px(58).toFloat()
        val marginEnd = dp2px(16).toFloat()
        val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val leftMargin = if (isRtl) marginEnd else marginStart
        val rightMargin = if (isRtl) marginStart else marginEnd


        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            val item = adapter.getItem(position) ?: continue
            if (item is PreferenceCategory) continue

            // The last visible preference has no following row, and skipping it keeps the position
            // + 1 lookup below inside the list.
            if (position == adapter.itemCount - 1) continue

            // Check if next item is a category
            val nextItem = adapter.getItem(position + 1)
            if (nextItem is PreferenceCategory) continue

            // Adding translationY lets the dividers move with animated rows.
            val y = child.bottom.toFloat() + child.translationY
            canvas.drawLine(
                child.left.toFloat() + leftMargin,
                y,
                child.right.toFloat() - rightMargin,
                y,
                dividerPaint
            )

        }
    }
}
