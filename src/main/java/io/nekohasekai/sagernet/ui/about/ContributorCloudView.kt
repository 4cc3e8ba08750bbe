/*
 * Shows contributors as round badges split over two horizontal rows inside a scroll view, and
 * makes the rows loop endlessly when they are wider than the screen. setContributors builds every
 * badge view and indexes it in portraits. updateAvatar stores a bitmap in images and paints it on
 * all copies of that contributor's badge. When rows overflow, each row holds three copies of its
 * badges. The first layout after a rebuild scrolls to the middle copy, and onScrollChanged shifts
 * by one copy width to stay near it. Cached bitmaps survive a rebuild only for contributors still
 * listed.
 */
package io.nekohasekai.sagernet.ui.about

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import io.nekohasekai.sagernet.ui.motion.SmoothMotion
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class ContributorCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HorizontalScrollView(context, attrs) {

    private val strips = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    /**
     * Horizontal space one badge column takes, badge plus margins; period is a multiple of it.
     */
    private val step = dp(47)
    private val badge = dp(39)
    /**
     * Every badge view per contributor, up to three when rows loop, so one avatar can be painted
     * on all copies.
     */
    private val portraits = linkedMapOf<ContributorItem, MutableList<TextView>>()
    /**
     * Avatar bitmaps per contributor, kept across setContributors calls for items still present.
     */
    private val images = linkedMapOf<ContributorItem, Bitmap>()
    var onContributorClick: ((ContributorItem, Int, View) -> Unit)? = null
    var onAvatarReady: ((ContributorItem, Bitmap) -> Unit)? = null
    /**
     * Pixel width of one copy of a row when rows loop, otherwise 0, which turns off wrap-around
     * and fling limits.
     */
    private var period = 0
    /**
     * Set after a rebuild so the next onLayout moves the scroll position.
     */
    private var resetPosition = false

    init {
        isHorizontalScrollBarEnabled = false
        isHorizontalFadingEdgeEnabled = true
        setFadingEdgeLength(dp(23))
        overScrollMode = OVER_SCROLL_NEVER
        isFillViewport = true
        isSaveEnabled = false
        addView(strips, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setContributors(items: List<ContributorItem>) {
        // Drops cached avatars of contributors no longer listed; the rest are repainted at the end
        // of the rebuild.
        images.keys.retainAll(items.toSet())
        portraits.clear()
        strips.removeAllViews()
        period = 0
        if (items.isEmpty()) return

        // Items alternate between the rows, so columns is half rounded up: 5 items give 3 columns,
        // with row 0 holding indexes 0, 2, 4 and row 1 holding 1, 3.
        val columns = (items.size + 1) / 2
        // Rows loop only when one copy, step times columns, is wider than the screen; 20 columns
        // at 47dp need 940dp.
        val full = step * columns > resources.displayMetrics.widthPixels
        if (full) period = step * columns

        repeat(2) { row ->
            val columnsIndexes = items.indices.filter { it % 2 == row }
            if (columnsIndexes.isEmpty()) return@repeat
            val rail = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                if (full) {
                    // Row 0 gets left padding and row 1 right padding, offsetting the two looping
                    // rows against each other.
                    setPadding(if (row == 0) dp(22) else 0, 0, if (row == 1) dp(22) else 0, 0)
                }
            }
            // When overflowing, the row is laid out three times so scrolling can wrap around the middle copy
            val repeats = if (full) 3 else 1
            repeat(repeats) { segment ->
                repeat(columns) { column ->
                    val itemIndex = columnsIndexes.getOrNull(column)
                    val view = if (itemIndex != null) {
                        val item = items[itemIndex]
                        contributorBadge(this, item, itemIndex, badge).also { textView ->
                            portraits.getOrPut(item) { mutableListOf() }.add(textView)
                            // Only the middle copy is reachable by accessibility and focus, so
                            // each contributor is announced once.
                            if (full && segment != 1) {
                                textView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                            }
                            textView.contentDescription = item.name
                            textView.isFocusable = !full || segment == 1
                            textView.setOnClickListener {
                                onContributorClick?.invoke(item, itemIndex, it)
                            }
                            SmoothMotion.attachSmoothPress(textView, true)
                        }
                    } else {
                        // An empty view fills the last slot of a shorter row, so both rows keep
                        // the same column count.
                        View(context)
                    }
                    rail.addView(view, LinearLayout.LayoutParams(badge, badge).apply {
                        val edge = dp(4)
                        leftMargin = edge
                        // Margins make each slot exactly step wide: 4 + 39 + 4 dp.
                        rightMargin = step - badge - edge
                    })
                }
            }
            strips.addView(rail, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                if (row == 1) topMargin = dp(8)
            })
        }
        // Paints cached avatars onto the freshly built badges.
        images.forEach { (item, bitmap) -> renderPortrait(item, bitmap) }
        resetPosition = true
    }

    fun updateAvatar(item: ContributorItem, bitmap: Bitmap) {
        // Ignores contributors without a badge and repeated delivery of the same bitmap instance,
        // so onAvatarReady fires once per new bitmap.
        if (item !in portraits || images[item] === bitmap) return
        images[item] = bitmap
        renderPortrait(item, bitmap)
        onAvatarReady?.invoke(item, bitmap)
    }

    fun avatarFor(item: ContributorItem): Bitmap? = images[item]

    /** Paints [bitmap] on every listed contributor whose avatarCacheKey is [cacheKey]. */
    fun putAvatar(cacheKey: String, bitmap: Bitmap) {
        portraits.keys.filter { it.avatarCacheKey == cacheKey }.forEach { updateAvatar(it, bitmap) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (resetPosition) {
            resetPosition = false
            // Lands on the left edge of the middle copy; with period 0 this is the plain left
            // edge.
            scrollTo(period, 0)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Jump by one period to keep the view inside the middle copy for endless scrolling
        if (period != 0 && width < period) {
            when {
                // With period 1000, scrolling to 400 jumps to 1400 and 1600 jumps to 600, showing
                // the same content.
                l < period / 2 -> scrollTo(l + period, 0)
                l >= period * 3 / 2 -> scrollTo(l - period, 0)
            }
        }
    }

    override fun fling(velocityY: Int) {
        // With SmoothMotion off, a fling does nothing and scrolling stops on release.
        if (!SmoothMotion.isEnabled) return
        // Limits fling speed to plus or minus one period while rows loop.
        val speed = if (period > 0) velocityY.coerceIn(-period, period) else velocityY
        super.fling(speed)
    }

    private fun renderPortrait(item: ContributorItem, bitmap: Bitmap) {
        val portrait = ContributorRepository.createCircularBitmap(bitmap, badge)
        // Every copy gets the badge-sized portrait from createCircularBitmap, with its text
        // cleared so only the image shows.
        portraits[item].orEmpty().forEach { textView ->
            textView.text = ""
            textView.background = BitmapDrawable(resources, portrait)
        }
    }

    /**
     * Converts dp to pixels, rounded to nearest; at density 2.75, 47dp becomes 129px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
