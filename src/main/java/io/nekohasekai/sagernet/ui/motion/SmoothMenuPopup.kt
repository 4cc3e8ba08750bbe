/*
 * Builds and shows animated popups anchored to a view: a multi-level menu driven by an Android
 * Menu, and a single-choice list of labels. Both entry points build a rounded card and wrap it in
 * a shadow frame inside a PopupWindow through createAnimatedPopupWindow. They then hand placement
 * and the entrance animation to showPositionedWithBloom. A PopupDismissController per popup
 * carries the state these steps share: the animated shell view, the running height animator, the
 * dismissing flag, an immediate-dismiss action and the scale pivot ratios. In the menu version, a
 * stack of MenuLevel entries records navigation, and leaf clicks close the popup before the
 * callback is posted to the main thread.
 */
package io.nekohasekai.sagernet.ui.motion

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.doOnPreDraw
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.utils.Theme

/**
 * 带动画的弹出菜单。
 *
 * 每一级面板使用 `LinearLayout + 标题/可点击行` 重建；`action_header_*` 条目渲染为纯标签，
 * 含子菜单的条目点击后进入下一级，切换时容器高度补间、新页面横向滑入。
 */
object SmoothMenuPopup {
    /**
     * Returned to callers so they can close the popup later; it only runs the lambda it was given,
     * which calls the window's overridden dismiss and so plays the exit animation.
     */
    class Handle(private val dismissAction: () -> Unit) {
        fun dismiss() {
            dismissAction()
        }
    }

    /**
     * 显示菜单。`onMenuDismiss` 在弹窗关闭后调用。
     */
    fun showFromMenu(
        context: Context,
        anchor: View,
        menu: Menu,
        gravity: Int = Gravity.END,
        onItemSelected: ((MenuItem) -> Boolean)? = null,
        callbackFirstOnLeaf: Boolean = false,
        onMenuDismiss: (() -> Unit)? = null,
    ): Handle? {
        // Positioning needs the anchor's screen location and window token, so a detached anchor
        // yields null and nothing is shown.
        if (!anchor.isAttachedToWindow) return null

        val visibleItems = collectVisibleEntries(menu)
        // A menu whose items are all hidden produces no popup and a null handle rather than an
        // empty card.
        if (visibleItems.isEmpty()) return null

        val metrics = context.resources.displayMetrics
        val density = metrics.density

        // Width is 224dp but never more than 78% of the screen width; at density 3 on a 1080px
        // screen that is min(672, 842) = 672px.
        val widthCap = minOf((224f * density).toInt(), (metrics.widthPixels * 0.78f).toInt())
        val cornerRadius = 18f * density
        // Caps the page height and serves as the AT_MOST bound whenever a page or the card is
        // measured; on a 2400px-tall screen it is 1488px.
        val maxContentHeight = (metrics.heightPixels * 0.62f).toInt()
        val accent = getColorAttr(context, R.attr.colorPrimary)
        val onSurfacePrimary = getColorAttr(context, android.R.attr.textColorPrimary)
        val onSurfaceMuted = getColorAttr(context, android.R.attr.textColorSecondary)
        val stroke = getColorAttr(context, R.attr.popupMenuStrokeColor)
        val rippleHighlight = getColorAttr(context, R.attr.colorControlHighlight)

        // The divider keeps the stroke hue but scales its alpha to 65%, clamped to 28..160; a
        // stroke alpha of 255 gives 165, clamped to 160, and an alpha of 0 gives 28.
        val dividerColor = ColorUtils.setAlphaComponent(
            stroke,
            (Color.alpha(stroke) * 0.65f).toInt().coerceIn(28, 160),
        )

        val popupCard = buildPopupCard(context, cornerRadius)
        // contentRoot holds exactly one page at a time; render swaps its child and, when
        // animating, pins and tweens its height.
        val contentRoot = FrameLayout(context).apply {
            clipChildren = true
            clipToPadding = false
        }
        popupCard.addView(contentRoot, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // Created before the window because createAnimatedPopupWindow writes animTarget and
        // dismissNow into it, and later steps read them.
        val controller = PopupDismissController(popupCard)

        val primaryParams = createAnimatedPopupWindow(
            hostView = popupCard,
            baseWidth = widthCap,
            controller = controller,
        )

        // The last element is the page on screen; the root entry has no back title, so any page
        // reached with a stack size above 1 shows a back row.
        val menuStack = mutableListOf<MenuLevel>(MenuLevel(null, menu))
        // Declared before assignment so the lambda can pass itself to buildLevelView as rerender;
        // click handlers change menuStack and then call it.
        var render: ((direction: Int) -> Unit)? = null
        // A one-element array so that lambdas on every page can set it; it is never reset, so
        // after one leaf click all later leaf clicks are ignored, even on pages rendered
        // afterwards.
        val dismissedOnLeaf = booleanArrayOf(false)
        // 第一级页面的条目列，用于首次显示时的展开动画
        var firstColumn: LinearLayout? = null

        // direction is 0 for the first render, 1 when entering a submenu and -1 when going back;
        // its sign also picks the side the new page slides in from.
        render = { direction ->
            val current = menuStack.last()
            val (level, visibleColumn) = buildLevelView(
                context = context,
                density = density,
                cornerRadius = cornerRadius,
                rippleHighlight = rippleHighlight,
                menuStack = menuStack,
                rerender = render,
                mutedColor = onSurfaceMuted,
                primaryColor = onSurfacePrimary,
                dividerColor = dividerColor,
                accent = accent,
                dismissedOnLeaf = dismissedOnLeaf,
                primaryParams = primaryParams,
                callbackFirstOnLeaf = callbackFirstOnLeaf,
                onItemSelected = onItemSelected,
                maxContentHeight = maxContentHeight,
                level = current,
            )
            if (direction == 0) {
                // Only the first render records its column, because showPositionedWithBloom
                // animates the root page's rows once at show time.
                firstColumn = visibleColumn
            }
            val previousHeight = contentRoot.height
            // 换层前取消仍在进行的高度补间
            controller.activeHeightAnim?.cancel()
            contentRoot.removeAllViews()
            contentRoot.addView(level, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
            if (direction != 0 && SmoothMotion.isEnabled && previousHeight > 0) {
                // 按新页面的测量高度补间容器高度
                val naturalW = popupCard.width - popupCard.paddingLeft - popupCard.paddingRight
                // The new page is measured at the card's current inner width, but never below
                // widthCap minus 4dp, so a card that reports a small or zero width still yields a
                // realistic height.
                val floorW = widthCap - (4f * density).toInt()
                val fitW = if (naturalW < floorW) floorW else naturalW
                val wSpec = View.MeasureSpec.makeMeasureSpec(fitW, View.MeasureSpec.EXACTLY)
                // Measuring AT_MOST maxContentHeight makes nextHeight match what the scroll-capped
                // page will take, so the tween ends where wrap_content would settle.
                val hSpec = View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST)
                level.measure(wSpec, hSpec)
                val nextHeight = level.measuredHeight

                // Pins contentRoot to the old height before the tween starts; otherwise the next
                // layout pass would snap it to the new page's height for a frame.
                contentRoot.layoutParams = contentRoot.layoutParams.apply { height = previousHeight }
                // For example, going from a 300px page to a 180px page writes heights 300 down to
                // 180 over 210ms, and each write re-applies the layout params so the window
                // re-lays out per frame.
                val heightAnim = ValueAnimator.ofInt(previousHeight, nextHeight).apply {
                    duration = 210L
                    interpolator = SmoothMotion.smoothOutInterpolator
                    addUpdateListener { a ->
                        contentRoot.layoutParams = contentRoot.layoutParams.apply {
                            height = a.animatedValue as Int
                        }
                    }
                    addListener(object : android.animation.Animator.AnimatorListener {
                        override fun onAnimationStart(a: android.animation.Animator) {}

                        // Restoring wrap_content lets later content changes resize the page
                        // without a fixed height left behind.
                        override fun onAnimationEnd(a: android.animation.Animator) {
                            // 结束后恢复自适应高度
                            contentRoot.layoutParams = contentRoot.layoutParams.apply {
                                height = FrameLayout.LayoutParams.WRAP_CONTENT
                            }
                        }

                        override fun onAnimationCancel(a: android.animation.Animator) {}

                        override fun onAnimationRepeat(a: android.animation.Animator) {}
                    })
                    start()
                }
                // Stored so that the next render, the animated dismiss and the dismiss listener
                // can all cancel a tween still in flight.
                controller.activeHeightAnim = heightAnim

                // 新页面横向滑入并淡入
                level.translationX = direction * 22f * density
                // The page starts fully transparent and 22dp to one side; at density 3, entering a
                // submenu starts at +66px and going back starts at -66px, both sliding to 0.
                level.alpha = 0f
                level.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(180L)
                    .setInterpolator(SmoothMotion.smoothOutInterpolator)
                    .start()
            } else {
                // Covers the first render, disabled motion, and a contentRoot that has not been
                // laid out yet (height 0): the page takes its natural height with no animation.
                contentRoot.layoutParams = contentRoot.layoutParams.apply {
                    height = FrameLayout.LayoutParams.WRAP_CONTENT
                }
            }
        }

        // The root render runs synchronously so that firstColumn is set before the show call below
        // dereferences it.
        render(0)

        // The window is positioned only here; later height changes from submenu navigation resize
        // it in place without moving its origin.
        showPositionedWithBloom(
            window = primaryParams,
            layout = popupCard,
            visibleColumn = firstColumn!!,
            anchor = anchor,
            gravity = gravity,
            baseWidth = widthCap,
            maxContentHeight = maxContentHeight,
            controller = controller,
            onDismissed = onMenuDismiss,
        )

        // The handle goes through the overridden dismiss, so an external close also plays the exit
        // animation and fires onMenuDismiss.
        return Handle { primaryParams.dismiss() }
    }

    /**
     * 构建一层菜单：可选的"返回"行，以及该层所有可见的 MenuItem；
     * header items（`action_header_*`）渲染为无交互的纯标签。
     */
    private fun buildLevelView(
        context: Context,
        density: Float,
        cornerRadius: Float,
        rippleHighlight: Int,
        menuStack: MutableList<MenuLevel>,
        rerender: ((direction: Int) -> Unit)?,
        mutedColor: Int,
        primaryColor: Int,
        dividerColor: Int,
        accent: Int,
        dismissedOnLeaf: BooleanArray,
        primaryParams: PopupWindow,
        callbackFirstOnLeaf: Boolean,
        onItemSelected: ((MenuItem) -> Boolean)?,
        maxContentHeight: Int,
        level: MenuLevel,
    ): Pair<View, LinearLayout> {
        // Only item rows, header labels and group dividers go into this column; it is returned
        // separately so the caller can animate it on first show.
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        // The back row lives here, outside the ScrollView, so it stays fixed while items scroll;
        // at the root level this stays empty.
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        if (level.backTitle != null) {
            val backRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val hPad = (16f * density).toInt()
                val vPad = (9f * density).toInt()
                setPadding(hPad, vPad, hPad, vPad)
                minimumHeight = (38f * density).toInt()
                background = makeRowRipple(cornerRadius, rippleHighlight)
                isClickable = true
                isFocusable = true
                SmoothMotion.attachSmoothPress(this, false)
                setOnClickListener {
                    // The size check keeps the root level on the stack; one level is popped and
                    // the page re-renders with -1 so it slides in from the left.
                    if (menuStack.size > 1) {
                        menuStack.removeAt(menuStack.lastIndex)
                        rerender?.invoke(-1)
                    }
                }
            }
            val chev = TextView(context).apply {
                text = "\u2039" // ‹
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18f)
                setTextColor(mutedColor)
                includeFontPadding = false
                setPadding(0, 0, (8f * density).toInt(), (1f * density).toInt())
            }
            val label = TextView(context).apply {
                text = level.backTitle
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD))
                setTextColor(primaryColor)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
            }
            backRow.addView(chev)
            backRow.addView(label)
            header.addView(backRow)
            header.addView(createDividerView(context, dividerColor, density))
        }

        val activeMenu = level.menu
        val visible = collectVisibleEntries(activeMenu)
        // lastGroup stays null until the first entry, so a divider is never placed at the top;
        // groups 1, 1, 2 give one divider before the third entry.
        var lastGroup: Int? = null
        visible.forEach { entry ->
            val menuItem = entry.item
            val currentGroup = menuItem.groupId
            if (lastGroup != null && lastGroup != currentGroup) {
                column.addView(createDividerView(context, dividerColor, density))
            }
            lastGroup = currentGroup

            // Headers have already updated lastGroup above, so a header starting a new group still
            // gets a divider before it.
            if (entry.isHeader) {
                column.addView(
                    TextView(context).apply {
                        text = menuItem.title
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        setTextColor(Theme.resolveReadableThemeColor(
                            context,
                            accent,
                            getColorAttr(context, R.attr.popupMenuSurfaceColor),
                        ))
                        val hPad = (16f * density).toInt()
                        setPadding(hPad, (8f * density).toInt(), hPad, (4f * density).toInt())
                    },
                )
                // Headers get no ripple, no click listener and no badge.
                return@forEach
            }

            // A submenu with no items counts as a leaf and goes through dispatchLeafClick like a
            // plain item.
            val hasChildren = menuItem.hasSubMenu() && (menuItem.subMenu?.size() ?: 0) > 0
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val hPad = (16f * density).toInt()
                val vPad = (9f * density).toInt()
                setPadding(hPad, vPad, hPad, vPad)
                minimumHeight = (39f * density).toInt()
                background = makeRowRipple(cornerRadius, rippleHighlight)
                // Disabled items are drawn at 45% alpha and get neither a press effect nor a click
                // listener, so tapping them does nothing.
                isClickable = menuItem.isEnabled
                isFocusable = menuItem.isEnabled
                alpha = if (menuItem.isEnabled) 1f else 0.45f
                if (menuItem.isEnabled) {
                    SmoothMotion.attachSmoothPress(this, false)
                    // 仅启用的条目可点击
                    setOnClickListener {
                        if (hasChildren) {
                            val sub = menuItem.subMenu
                            if (sub != null) {
                                // The parent item's title becomes the back label shown on the new
                                // page's back row.
                                menuStack.add(MenuLevel(menuItem.title, sub))
                                rerender?.invoke(1)
                                return@setOnClickListener
                            }
                        }
                        // activeMenu is captured per page, so performIdentifierAction runs against
                        // the menu that actually contains this item.
                        dispatchLeafClick(activeMenu, menuItem, dismissedOnLeaf, primaryParams, callbackFirstOnLeaf, onItemSelected)
                    }
                }
            }
            row.addView(
                TextView(context).apply {
                    text = menuItem.title
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTextColor(primaryColor)
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    )
                },
            )
            // Rows with children show only the submenu marker; check badges appear only on leaf
            // rows.
            if (hasChildren) {
                row.addView(
                    TextView(context).apply {
                        text = "\u25b8" // ▸
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
                        setTextColor(mutedColor)
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            marginStart = (10f * density).toInt()
                        }
                    },
                )
            } else {
                createCheckBadge(density, context, accent, mutedColor, menuItem)?.let {
                    row.addView(it)
                }
            }
            column.addView(row)
        }

        // 条目区滚动容器：高度上限为总上限减去返回行高度
        val maxScroll = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The page's vertical LinearLayout measures header before this ScrollView, so
                // header.measuredHeight is already current; with a 1200px cap and a 120px back
                // row, items get at most 1080px, and the value is never negative.
                val available = (maxContentHeight - header.measuredHeight).coerceAtLeast(0)
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST),
                )
            }
        }.apply {
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(column)
        }

        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(maxScroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        // The page goes into contentRoot, while the column is handed back for the first-show
        // animation.
        return page to column
    }

    /**
     * checkable 条目的勾选标记：`action_hide_unavailable` 渲染为方形勾选框，
     * 其余条目在勾选时显示 ✓，未勾选时保留同宽空白。
     */
    private fun createCheckBadge(
        density: Float,
        context: Context,
        accent: Int,
        muted: Int,
        menuItem: MenuItem,
    ): View? {
        // Items that cannot be checked get no trailing view at all.
        if (!menuItem.isCheckable) return null
        // This one id gets an 18dp rounded square: filled with accent when checked, outlined in
        // the muted color when not.
        if (menuItem.itemId == R.id.action_hide_unavailable) {
            val dot = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(null, android.graphics.Typeface.BOLD)
                includeFontPadding = false
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    val r = 5f * density
                    cornerRadius = r
                    if (menuItem.isChecked) {
                        setColor(accent)
                        // The stroke width is at least 1px, so at density 0.75 the 1dp stroke (0px
                        // after truncation) still shows.
                        setStroke((1f * density).toInt().coerceAtLeast(1), accent)
                    } else {
                        setColor(Color.TRANSPARENT)
                        setStroke((1.4f * density).toInt().coerceAtLeast(1), muted)
                    }
                }
                if (menuItem.isChecked) {
                    text = "\u2713"
                    // 按 accent 明度选择黑/白勾
                    setTextColor(if (ColorUtils.calculateLuminance(accent) > 0.55) Color.BLACK else Color.WHITE)
                } else {
                    text = ""
                }
                layoutParams = LinearLayout.LayoutParams(
                    (18f * density).toInt(),
                    (18f * density).toInt(),
                ).apply {
                    marginStart = (10f * density).toInt()
                }
            }
            return dot
        }
        // Other checkable items reserve a fixed 20dp slot with empty text when unchecked, so
        // checked and unchecked titles wrap at the same width.
        val check = TextView(context).apply {
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Theme.resolveReadableThemeColor(context, accent, getColorAttr(context, R.attr.popupMenuSurfaceColor)))
            text = if (menuItem.isChecked) "\u2713" else ""
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                (20f * density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = (8f * density).toInt()
            }
        }
        return check
    }

    /**
     * 叶子项点击：只处理一次，先关闭弹窗，再 `post` 到主线程回调。
     */
    private fun dispatchLeafClick(
        activeMenuRef: Menu,
        menuItem: MenuItem,
        dismissedOnLeaf: BooleanArray,
        primaryParams: PopupWindow,
        callbackFirstOnLeaf: Boolean,
        onItemSelected: ((MenuItem) -> Boolean)?,
    ) {
        // The flag is read and set before dismissing, so a double tap or a tap during the exit
        // animation runs the action only once.
        if (dismissedOnLeaf[0]) return
        dismissedOnLeaf[0] = true
        // dismiss starts the exit animation; the callback is posted so that it runs after this
        // click handler returns.
        primaryParams.dismiss()
        mainHandler.post {
            // With callbackFirstOnLeaf and a callback present, only the callback runs and the
            // menu's own dispatch is skipped.
            if (callbackFirstOnLeaf && onItemSelected != null) {
                onItemSelected.invoke(menuItem)
                return@post
            }
            // Otherwise the menu's performIdentifierAction is tried first; an item id of 0 or a
            // thrown exception counts as not handled, and only then is onItemSelected called.
            val framework = try {
                if (menuItem.itemId == 0) false
                else activeMenuRef.performIdentifierAction(menuItem.itemId, 0)
            } catch (e: Throwable) {
                false
            }
            if (!framework) {
                onItemSelected?.invoke(menuItem)
            }
        }
    }

    /** 行的 ripple 背景：白色圆角矩形作为 mask。 */
    private fun makeRowRipple(radius: Float, ripple: Int): RippleDrawable {
        // With a null content drawable, the row stays transparent until pressed; the mask corner
        // is 45% of the card radius, so 18dp gives 8.1dp.
        val mask = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius * 0.45f
            setColor(Color.WHITE)
        }
        return RippleDrawable(ColorStateList.valueOf(ripple), null, mask)
    }

    /**
     * 按锚点与 gravity 计算弹窗位置并显示，首帧绘制前启动展开动画。
     */
    private fun showPositionedWithBloom(
        window: PopupWindow,
        layout: FrameLayout,
        visibleColumn: LinearLayout,
        anchor: View,
        gravity: Int,
        baseWidth: Int,
        maxContentHeight: Int,
        controller: PopupDismissController,
        onDismissed: (() -> Unit)?,
    ) {
        val metrics = layout.context.resources.displayMetrics
        val density = metrics.density

        // 先按规定宽度 measure 出自然高度（不含阴影 padding）
        val widthSpec = View.MeasureSpec.makeMeasureSpec(baseWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST)
        // Measures the card alone, not the shadow shell, at exactly baseWidth, so popupWidth and
        // popupHeight exclude the shadow padding; the floor of 1 keeps the later ranges valid.
        layout.measure(widthSpec, heightSpec)
        val popupWidth = layout.measuredWidth.coerceAtLeast(1)
        val popupHeight = layout.measuredHeight.coerceAtLeast(1)

        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        // The shadow shell pads the card by this amount on every side; coordinates below refer to
        // the card, and the inset is subtracted when the window is shown.
        val insetPx = popupShadowInset(layout)
        val topSafe = (34f * density).toInt()
        val bottomSafe = (20f * density).toInt()

        // Kotlin's infix and binds tighter than ==, so each test is (gravity and flag) == flag.
        val isRightAnchored = gravity and Gravity.END == Gravity.END ||
            gravity and Gravity.RIGHT == Gravity.RIGHT

        // End gravity aligns the right edges; otherwise an anchor whose center lies on the right
        // half also right-aligns, else the left edges align. Example: anchor at x 900 with width
        // 100 and a 672px popup gives 900 + 100 - 672 = 328.
        val idealXRaw = when {
            isRightAnchored -> anchorLocation[0] + anchor.width - popupWidth
            anchorLocation[0] + anchor.width * 0.5f > metrics.widthPixels * 0.5f -> {
                anchorLocation[0] + anchor.width - popupWidth
            }
            else -> anchorLocation[0]
        }
        // Keeps the card plus its shadow on screen; coerceAtLeast keeps the range non-empty when
        // the popup is wider than the screen, in which case x becomes insetPx.
        val rightLimit = (metrics.widthPixels - popupWidth - insetPx).coerceAtLeast(insetPx)
        val baseX = idealXRaw.coerceIn(insetPx, rightLimit)

        // Top gravity prefers placing above: above is used when the space above is at least 60% of
        // the popup height or exceeds the space below.
        val topOrBottom = (gravity and Gravity.TOP) == Gravity.TOP
        val spaceBelow = metrics.heightPixels - bottomSafe - (anchorLocation[1] + anchor.height)
        val spaceAbove = anchorLocation[1] - topSafe
        // Without top gravity, the popup flips above only when it does not fit below and above has
        // more room. Above overlaps the anchor top by 6dp and below leaves a 4dp gap, and the
        // result is clamped to the safe band, with topSafe winning when the popup is taller than
        // the band.
        val baseY = when {
            topOrBottom -> if (spaceAbove >= popupHeight * 0.6f || spaceAbove > spaceBelow) {
                anchorLocation[1] - popupHeight + (6f * density).toInt()
            } else {
                anchorLocation[1] + anchor.height + (4f * density).toInt()
            }
            spaceBelow < popupHeight && spaceAbove > spaceBelow -> {
                anchorLocation[1] - popupHeight + (6f * density).toInt()
            }
            else -> anchorLocation[1] + anchor.height + (4f * density).toInt()
        }.coerceIn(topSafe, (metrics.heightPixels - popupHeight - bottomSafe).coerceAtLeast(topSafe))

        val anchorCenterX = anchorLocation[0] + anchor.width * 0.5f
        val anchorCenterY = anchorLocation[1] + anchor.height * 0.5f
        // The anchor center, the card origin and size, the inset and the bounds 0.06 to 0.94 are
        // passed in; the resulting ratios are stored on the controller and applied as pivots in
        // the pre-draw block.
        controller.pivotXRatio = PopupShadowPolicy.hostPivotRatio(
            anchorCenterX,
            baseX,
            popupWidth,
            insetPx,
            0.06f,
            0.94f,
        )
        controller.pivotYRatio = PopupShadowPolicy.hostPivotRatio(
            anchorCenterY,
            baseY,
            popupHeight,
            insetPx,
            0.04f,
            0.96f,
        )

        val animTarget = controller.animTarget
        // doOnPreDraw runs once after the first layout, so width and height are real when the
        // pivots are computed from the ratios.
        animTarget.doOnPreDraw {
            // 弹窗已在关闭中时不再启动展开动画
            if (controller.isDismissing) return@doOnPreDraw
            animTarget.pivotX = animTarget.width * controller.pivotXRatio
            animTarget.pivotY = animTarget.height * controller.pivotYRatio
            // The shell starts 6dp low at 96% scale and 42% alpha, then eases to rest over 210ms,
            // growing from the pivot near the anchor.
            animTarget.translationY = 6f * density
            animTarget.scaleX = 0.96f
            animTarget.scaleY = 0.96f
            animTarget.alpha = 0.42f
            animTarget.animate()
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(210L)
                .setInterpolator(SmoothMotion.smoothOutInterpolator)
                .start()

            // 条目列追加轻微的上移与淡入
            visibleColumn.translationY = 6f * density
            // The rows start at 25% alpha and 6dp low, lag by 30ms and run for 160ms, so they
            // settle at 190ms, just before the shell finishes at 210ms.
            visibleColumn.alpha = 0.25f
            visibleColumn.animate()
                .translationY(0f)
                .alpha(1f)
                .setStartDelay(30L)
                .setDuration(160L)
                .setInterpolator(SmoothMotion.smoothOutInterpolator)
                .start()
        }

        // 锚点脱离窗口时立即关闭弹窗
        val attachGuard = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                // dismissNow is used instead of dismiss because the anchor's window is leaving, so
                // the exit animation is skipped.
                controller.dismissNow?.invoke()
            }
        }
        // Registered before showing and removed in the dismiss listener, so it only acts while
        // this popup is up.
        anchor.addOnAttachStateChangeListener(attachGuard)
        // Every close path ends in PopupWindow's own dismiss, so this cleanup and onDismissed run
        // once per popup whether it was animated out, closed immediately, or closed by an outside
        // tap.
        window.setOnDismissListener {
            // 取消高度补间并解绑锚点监听
            controller.activeHeightAnim?.cancel()
            anchor.removeOnAttachStateChangeListener(attachGuard)
            onDismissed?.invoke()
        }
        // With NO_GRAVITY, the offsets are screen coordinates; subtracting the inset puts the
        // card, not the shadow shell, at (baseX, baseY).
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, baseX - insetPx, baseY - insetPx)
    }

    /**
     * 创建包裹阴影外壳的 PopupWindow；外部按下时关闭，不使用系统窗口动画。
     */
    private fun createAnimatedPopupWindow(
        hostView: View,
        baseWidth: Int,
        controller: PopupDismissController,
    ): PopupWindow {
        val density = hostView.resources.displayMetrics.density
        // 按弹窗表面色的明度选择深/浅色阴影参数
        val isDark = ColorUtils.calculateLuminance(
            getColorAttr(hostView.context, R.attr.popupMenuSurfaceColor),
        ) < 0.5
        // The shadow look follows the surface luminance, but the padding always comes from
        // popupShadowInset, which reads the non-dark spec, so the layout is the same in both
        // themes.
        val spec = PopupShadowPolicy.forTheme(isDark)
        val inset = popupShadowInset(hostView)
        // 阴影绘制在外壳的透明 padding 内
        val shadowRadius = 18f * density
        // The card sits inside this frame's padding, and the shadow drawable paints within that
        // transparent margin; unclipped children let the shadow and scale animations extend into
        // it.
        val shadowHolder = FrameLayout(hostView.context).apply {
            clipChildren = false
            clipToPadding = false
            setPadding(inset, inset, inset, inset)
            background = UniformSoftShadowDrawable(
                cornerRadiusPx = shadowRadius,
                insetPx = inset.toFloat(),
                density = density,
                spec = spec,
            )
            addView(
                hostView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // Replaces the card as the animation target, so entrance and exit animations scale and
        // fade the shadow along with the card.
        controller.animTarget = shadowHolder
        // 为 true 时跳过收回动画，直接关闭
        var dismissImmediately = false
        // The window is as wide as the card plus the inset on both sides; its height wraps content
        // so it follows submenu height changes. The final true makes it focusable.
        val popupWindow = object : PopupWindow(
            shadowHolder,
            (baseWidth + inset * 2).coerceAtLeast(1),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ) {
            // Normal closes play a 96ms fade and shrink, then call the real dismiss; calls made
            // while already hidden or while the exit animation runs are ignored.
            override fun dismiss() {
                // Set only by dismissNow, which bypasses the animation and the isDismissing guard.
                if (dismissImmediately) {
                    super.dismiss()
                    return
                }
                if (!isShowing) return
                if (controller.isDismissing) return
                controller.isDismissing = true
                controller.activeHeightAnim?.cancel()
                controller.activeHeightAnim = null

                val target = controller.animTarget
                target.animate().cancel()
                // Scale is multiplied by its current value, so a close during the entrance shrinks
                // from where it is; at 0.98 it ends near 0.946.
                target.animate()
                    .alpha(0f)
                    .scaleX(target.scaleX * 0.965f)
                    .scaleY(target.scaleY * 0.965f)
                    .setDuration(96L)
                    .setInterpolator(SmoothMotion.smoothOutInterpolator)
                    .withEndAction {
                        // Cleared before the real dismiss so the controller is not left marked as
                        // dismissing.
                        controller.isDismissing = false
                        super.dismiss()
                    }
                    .start()
            }
        }
        // Cancels any running shell and height animations and closes without the exit animation;
        // any exception from dismiss is swallowed.
        controller.dismissNow = {
            dismissImmediately = true
            controller.animTarget.animate().cancel()
            controller.activeHeightAnim?.cancel()
            runCatching {
                if (popupWindow.isShowing) popupWindow.dismiss()
            }
        }
        popupWindow.apply {
            // A transparent background keeps the window from drawing anything outside the shell.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = 0f
            // Event coordinates are relative to the shell, and hostView's bounds there exclude the
            // shadow padding, so a press on the shadow counts as outside; returning true consumes
            // that down event.
            setTouchInterceptor { _, event ->
                // 按下点在卡片范围外时关闭
                val inside = event.x >= hostView.left &&
                    event.x < hostView.right &&
                    event.y >= hostView.top &&
                    event.y < hostView.bottom
                if (event.actionMasked == MotionEvent.ACTION_DOWN && !inside) {
                    dismiss()
                    true
                } else false
            }
            // 不使用系统窗口动画
            animationStyle = 0
        }
        return popupWindow
    }

    /**
     * 把一层菜单中可见的条目摊平成 `(item, isHeader)` 对；
     * `action_header_*` 标为 header。
     */
    private fun collectVisibleEntries(menu: Menu): List<MenuEntry> {
        // Keeps menu order; hidden items are skipped entirely, so they neither render nor split
        // groups with dividers.
        val indices = menu.size()
        val out = ArrayList<MenuEntry>(indices)
        for (i in 0 until indices) {
            val item = menu.getItem(i)
            if (item.isVisible) {
                out += MenuEntry(item, HEADER_IDS.contains(item.itemId))
            }
        }
        return out
    }

    data class MenuEntry(val item: MenuItem, val isHeader: Boolean)
    /**
     * backTitle is null only for the root level; each pushed submenu carries its parent item's
     * title.
     */
    data class MenuLevel(val backTitle: CharSequence?, val menu: Menu)

    /**
     * 每个 Popup 的状态：
     *  - [animTarget]：入场/退场动画作用的视图（阴影外壳）
     *  - [activeHeightAnim]：多级切换时的容器高度补间，便于取消
     *  - [isDismissing] / [dismissNow]：收回动画状态与立即关闭
     *  - [pivotXRatio] / [pivotYRatio]：按锚点位置计算的缩放中心比例
     */
    class PopupDismissController(
        val card: View,
    ) {
        /**
         * These defaults hold until createAnimatedPopupWindow swaps in the shadow shell and
         * showPositionedWithBloom writes the pivot ratios.
         */
        var animTarget: View = card
        var activeHeightAnim: ValueAnimator? = null
        var isDismissing: Boolean = false
        var dismissNow: (() -> Unit)? = null
        var pivotXRatio: Float = 0.88f
        var pivotYRatio: Float = 0.06f
    }

    /**
     * A hairline 0.75dp tall but at least 1px, inset 16dp from the sides with 3dp above and below.
     */
    private fun createDividerView(context: Context, color: Int, density: Float): View {
        return View(context).apply {
            setBackgroundColor(color)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (0.75f * density).toInt().coerceAtLeast(1),
            ).apply {
                setMargins(
                    (16f * density).toInt(),
                    (3f * density).toInt(),
                    (16f * density).toInt(),
                    (3f * density).toInt(),
                )
            }
        }
    }

    /**
     * 这些 id 的条目渲染为不可点击的标题（见 [collectVisibleEntries]）。
     */
    private val HEADER_IDS = intArrayOf(
        R.id.action_header_order,
        R.id.action_header_layout,
        R.id.action_header_card_style,
        R.id.action_header_card_view_mode,
    )

    /**
     * Elevation stays 0 because the shell draws the shadow; the outline clip keeps row ripples and
     * children inside the rounded corners.
     */
    private fun buildPopupCard(context: Context, radius: Float): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundResource(R.drawable.bg_popup_menu)
            elevation = 0f
            // 按视图尺寸生成圆角轮廓，用于裁剪
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
            clipChildren = true
            clipToPadding = true
        }
    }

    /**
     * Callbacks are posted here so they run on the main thread after the click handler that
     * triggered them returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Always reads the non-dark spec, so the padding is identical in both themes; for example, an
     * inset of 10dp at density 3 gives 30px.
     */
    private fun popupShadowInset(view: View): Int =
        (PopupShadowPolicy.forTheme(false).insetDp * view.resources.displayMetrics.density).toInt()

    /**
     * 均匀阴影：API 28+ 用 BlurMaskFilter 绘制 ambient 与 contact 两层圆角矩形，
     * alpha、模糊半径与偏移由 spec 给定；更低版本用 8 圈逐层扩张的圆角矩形模拟羽化。
     */
    class UniformSoftShadowDrawable(
        private val cornerRadiusPx: Float,
        private val insetPx: Float,
        private val density: Float,
        private val spec: PopupShadowSpec,
    ) : Drawable() {
        // A single rect is reused for every shape drawn, so draw allocates nothing.
        private val rect = RectF()
        // The blur radius is at least 1px because BlurMaskFilter rejects a radius of zero or less.
        private val ambientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(spec.ambientAlpha, 0, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                maskFilter = BlurMaskFilter(
                    (spec.ambientBlurDp * density).coerceAtLeast(1f),
                    BlurMaskFilter.Blur.NORMAL,
                )
            }
        }
        private val contactPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(spec.contactAlpha, 0, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                maskFilter = BlurMaskFilter(
                    (spec.contactBlurDp * density).coerceAtLeast(1f),
                    BlurMaskFilter.Blur.NORMAL,
                )
            }
        }
        private val fallbackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var masterAlpha = 255

        // Scales both layer alphas by the master alpha; an ambient alpha of 40 at master 128
        // becomes 40 * 128 / 255 = 20. The pre-P path reads masterAlpha during drawing.
        override fun setAlpha(alpha: Int) {
            masterAlpha = alpha.coerceIn(0, 255)
            val ambientAlpha = spec.ambientAlpha * masterAlpha / 255
            val contactAlpha = spec.contactAlpha * masterAlpha / 255
            ambientPaint.alpha = ambientAlpha
            contactPaint.alpha = contactAlpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
            ambientPaint.colorFilter = colorFilter
            contactPaint.colorFilter = colorFilter
            fallbackPaint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun draw(canvas: Canvas) {
            val w = bounds.width().toFloat()
            val h = bounds.height().toFloat()
            // Shapes are drawn half a dp inside the padding; an inset of 30px at density 3 gives
            // 31.5px.
            val inset = insetPx + density * 0.5f
            // 可绘制区域不大于两侧 inset 时跳过绘制
            if (w <= inset * 2f || h <= inset * 2f) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val ambientOffset = spec.ambientOffsetYDp * density
                // Both layers share the same size and corners and differ only in vertical offset,
                // alpha and blur radius.
                rect.set(inset, inset + ambientOffset, w - inset, h - inset + ambientOffset)
                canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, ambientPaint)
                val contactOffset = spec.contactOffsetYDp * density
                rect.set(inset, inset + contactOffset, w - inset, h - inset + contactOffset)
                canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, contactPaint)
            } else {
                // API 28 以下兜底：8 圈累加羽化
                val radiusDp = 8f
                val step = 1f * density
                val totalAlpha = (spec.ambientAlpha + spec.contactAlpha) * masterAlpha / 255f
                val rings = 8
                // Rings are drawn outermost first: ring 8 spreads 8dp with falloff 0.15 and ring 1
                // spreads 1dp with falloff about 0.89. For a combined alpha of 80, ring 8 gets 10
                // * 0.0225 * 1.8 = 0, which is skipped, and ring 1 gets about 14.
                for (ring in rings downTo 1) {
                    val fraction = ring.toFloat() / rings
                    val dilate = radiusDp * density * fraction
                    val falloff = 1f - fraction * 0.85f
                    val alpha = (totalAlpha / rings * falloff * falloff * 1.8f).toInt().coerceIn(0, 255)
                    if (alpha <= 0) continue
                    fallbackPaint.color = Color.argb(alpha, 0, 0, 0)
                    // Each ring is shifted down by 1dp and its corner radius grows by 70% of its
                    // spread, so wider rings stay rounded.
                    rect.set(inset - dilate, inset - dilate + step, w - inset + dilate, h - inset + dilate + step)
                    canvas.drawRoundRect(rect, cornerRadiusPx + dilate * 0.7f, cornerRadiusPx + dilate * 0.7f, fallbackPaint)
                }
            }
        }
    }

    /**
     * 单选弹窗：选中项使用 accent 与表面色混合的底色并显示 ✓，
     * 点击后关闭弹窗并在主线程回调所选下标。内容超出最大高度时可滚动。
     */
    fun showSingleChoice(
        context: Context,
        anchor: View,
        labels: Array<CharSequence>,
        selectedIndex: Int,
        onPick: (Int) -> Unit,
        onMenuDismiss: (() -> Unit)? = null,
    ): Handle? {
        // Needs an attached anchor and at least one label; otherwise nothing is shown and null is
        // returned.
        if (!anchor.isAttachedToWindow || labels.isEmpty()) return null
        val metrics = context.resources.displayMetrics
        val density = metrics.density

        val widthCap = minOf((224f * density).toInt(), (metrics.widthPixels * 0.78f).toInt())
        val cornerRadius = 18f * density
        // This list caps at 58% of the screen height, slightly lower than the menu's 62%.
        val maxContentHeight = (metrics.heightPixels * 0.58f).toInt()
        val accent = getColorAttr(context, R.attr.colorPrimary)
        val onSurfacePrimary = getColorAttr(context, android.R.attr.textColorPrimary)
        val rippleHighlight = getColorAttr(context, R.attr.colorControlHighlight)
        val surfaceForCheck = getColorAttr(context, R.attr.popupMenuSurfaceColor)
        // 选中底色：accent 按表面深浅取不同透明度后叠加到表面色上
        val compositedSelected = ColorUtils.compositeColors(
            ColorUtils.setAlphaComponent(
                accent,
                if (ColorUtils.calculateLuminance(surfaceForCheck) < 0.5) 0x2B else 0x16,
            ),
            surfaceForCheck,
        )

        val popupCard = buildPopupCard(context, cornerRadius)
        val controller = PopupDismissController(popupCard)
        val popupWindow = createAnimatedPopupWindow(
            hostView = popupCard,
            baseWidth = widthCap,
            controller = controller,
        )

        // There are no levels or headers here, so the column goes straight into a ScrollView and
        // is also the column animated on show.
        val visibleColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        val itemHPad = (16f * density).toInt()
        val itemVPad = (10f * density).toInt()
        // Rows carry 8dp side margins, and their padding is reduced by the same amount, so the
        // text stays 16dp from the card edge while the selected fill is inset from it.
        val margin = (8f * density).toInt()
        val margin2 = (2f * density).toInt()
        // 所有行共用：只响应第一次点击
        val dismissed = booleanArrayOf(false)
        // onPick receives the position in labels, not the label text.
        labels.forEachIndexed { idx, labelText ->
            val isSelected = idx == selectedIndex
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(itemHPad - margin, itemVPad, itemHPad - margin, itemVPad)
                minimumHeight = (40f * density).toInt()
                isClickable = true
                isFocusable = true
                val paramsWrap = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(margin, margin2, margin, margin2)
                }
                layoutParams = paramsWrap
                // The content layer is the rounded selected fill, or transparent for other rows;
                // the mask has the same 14dp shape, so the ripple matches the fill.
                background = RippleDrawable(
                    ColorStateList.valueOf(rippleHighlight),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setCornerRadius(14f * density)
                        setColor(if (isSelected) compositedSelected else Color.TRANSPARENT)
                    },
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setCornerRadius(14f * density)
                        setColor(Color.WHITE)
                    },
                )
                SmoothMotion.attachSmoothPress(this, false)
                setOnClickListener {
                    // The flag is shared by all rows, so only the first tap on any row closes the
                    // popup and reports an index.
                    if (dismissed[0]) return@setOnClickListener
                    dismissed[0] = true
                    popupWindow.dismiss()
                    mainHandler.post { onPick(idx) }
                }
                this.addView(
                    TextView(context).apply {
                        // Blank labels are shown as the ui_unset string, but the index passed to
                        // onPick is unchanged.
                        text = labelText.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.ui_unset)
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                        setTextColor(
                            if (isSelected) {
                                Theme.resolveReadableThemeColor(
                                    context,
                                    accent,
                                    compositedSelected,
                                )
                            } else {
                                onSurfacePrimary
                            },
                        )
                        setTypeface(null, if (isSelected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                        maxLines = 2
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f,
                        )
                    },
                )
                // Only the selected row gets a check and no placeholder is reserved elsewhere, so
                // unselected titles use the full row width.
                if (isSelected) {
                    addView(
                        TextView(context).apply {
                            text = "\u2713"
                            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            setTextColor(
                                Theme.resolveReadableThemeColor(
                                    context,
                                    accent,
                                    getColorAttr(context, R.attr.popupMenuSurfaceColor),
                                ),
                            )
                            setPadding(margin, 0, 0, 0)
                        },
                    )
                }
            }
            visibleColumn.addView(row)
        }

        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            isVerticalFadingEdgeEnabled = true
            // The fade length reuses the 8dp margin.
            setFadingEdgeLength(margin)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        scrollView.addView(visibleColumn)
        // 把 ScrollView 的高度限制在 maxContentHeight 内
        val capped = object : FrameLayout(context) {
            // The height is always measured AT_MOST maxContentHeight, whatever the parent asks
            // for; longer lists scroll inside the ScrollView.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST),
                )
            }
        }
        capped.addView(scrollView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        popupCard.addView(capped, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))

        // The single-choice list always uses end gravity, so it right-aligns with the anchor when
        // the screen allows.
        showPositionedWithBloom(
            window = popupWindow,
            layout = popupCard,
            visibleColumn = visibleColumn,
            anchor = anchor,
            gravity = Gravity.END,
            baseWidth = widthCap,
            maxContentHeight = maxContentHeight,
            controller = controller,
            onDismissed = onMenuDismiss,
        )
        // As with the menu, the handle closes the popup through the animated dismiss.
        return Handle { popupWindow.dismiss() }
    }
}
