/*
 * Drives spring motion for views: press shrink and rebound, tab pops, damped list overscroll,
 * ViewPager2 page scaling, and bloom-in entrances for bars, popups, FABs and dialogs. A level from
 * 0 to 5 picks one MotionParams table; it is read through level() and params() each time an effect
 * runs. Per-view state lives in view tags: springFor caches one SpringAnimation per tag key,
 * resolveBaseScale stores the resting scale that release springs return to, and attach calls mark
 * views so repeat calls are ignored. The overscroll effect shares pull distances, the applied
 * offset and its return spring through Ref holders captured by one list's closures.
 */
package io.nekohasekai.sagernet.ui.motion

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.EdgeEffect

import androidx.appcompat.app.AlertDialog
import androidx.core.view.OneShotPreDrawListener
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ln

/**
 * Holds no mutable fields of its own; everything that changes is kept in view tags or in closures
 * created by the attach functions.
 */
object SmoothMotion {

    /**
     * One row of tuning values for a motion level. Press scales multiply the view's resting scale.
     * Release and popup pairs are SpringForce damping ratio and stiffness, where a ratio of 1
     * settles without overshoot and lower values bounce. releaseVelocity is a start velocity in
     * scale units per second. overscrollMaxDp bounds the list stretch in dp.
     */
    data class MotionParams(
        val pressCardScaleX: Float,
        val pressCardScaleY: Float,
        val pressBtnScale: Float,
        val releaseDampingX: Float,
        val releaseStiffnessX: Float,
        val releaseDampingY: Float,
        val releaseStiffnessY: Float,
        val releaseVelocity: Float,
        val popupStartScaleX: Float,
        val popupStartScaleY: Float,
        val popupDamping: Float,
        val popupStiffness: Float,
        val popupCollapseScale: Float,
        val popupCollapseDurationMs: Long,
        val overscrollMaxDp: Float,
        val overscrollDamping: Float
    )

    /**
     * Cubic Bezier that rises quickly and eases into the end; used for the short alpha fades that
     * run beside the scale springs.
     */
    val smoothOutInterpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
    /**
     * Cubic Bezier that starts slowly and accelerates into the end.
     */
    val smoothInInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)

    /** 是否启用动效（level >= 1） */
    val isEnabled: Boolean
        get() = level() > 0

    @JvmName("isEnabledFn")
    fun isEnabled() = isEnabled

    /** 取当前动效等级（0..5，0=关闭） */
    fun level(): Int {
        // On API 26 and later, when the system has animators turned off, every effect sees level 0
        // whatever the stored preference says.
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return 0
        // If the preference read throws anything, the middle level 3 is used instead.
        val v = try {
            DataStore.motionEffectLevel
        } catch (_: Throwable) {
            3
        }
        // Out-of-range stored values are clamped, so 7 becomes 5 and -1 becomes 0.
        return v.coerceIn(0, 5)
    }

    /**
     * Level 0 is clamped up to 1 here, so params() always returns a usable table even when effects
     * are off; callers that must do nothing at level 0 check level() or isEnabled themselves.
     * Levels 2 to 4 have their own rows, and 5 falls to the else row. Higher levels press deeper,
     * bounce more (lower damping, softer stiffness, larger release velocity), start popups smaller
     * and allow a longer overscroll stretch.
     */
    fun params(motionLevel: Int = level()): MotionParams {
        val l = motionLevel.coerceIn(1, 5)
        return when (l) {
            // Level 1 uses a damping ratio of 1.0 everywhere and no release velocity, so presses
            // and popups settle without overshoot.
            1 -> MotionParams(
                pressCardScaleX = 0.976f,
                pressCardScaleY = 0.976f,
                pressBtnScale = 0.930f,
                releaseDampingX = 1.000f,
                releaseStiffnessX = 560f,
                releaseDampingY = 1.000f,
                releaseStiffnessY = 560f,
                releaseVelocity = 0.0f,
                popupStartScaleX = 0.62f,
                popupStartScaleY = 0.58f,
                popupDamping = 1.0f,
                popupStiffness = 520f,
                popupCollapseScale = 0.65f,
                popupCollapseDurationMs = 125L,
                overscrollMaxDp = 24f,
                overscrollDamping = 1.0f
            )

            2 -> MotionParams(
                pressCardScaleX = 0.960f,
                pressCardScaleY = 0.964f,
                pressBtnScale = 0.900f,
                releaseDampingX = 0.820f,
                releaseStiffnessX = 500f,
                releaseDampingY = 0.840f,
                releaseStiffnessY = 520f,
                releaseVelocity = 0.0f,
                popupStartScaleX = 0.48f,
                popupStartScaleY = 0.44f,
                popupDamping = 0.82f,
                popupStiffness = 470f,
                popupCollapseScale = 0.50f,
                popupCollapseDurationMs = 140L,
                overscrollMaxDp = 38f,
                overscrollDamping = 0.90f
            )

            // Level 3 is also what level() returns when the preference cannot be read. Its
            // pressBtnScale of 0.86 is the reference that playTapPop divides by.
            3 -> MotionParams(
                pressCardScaleX = 0.942f,
                pressCardScaleY = 0.950f,
                pressBtnScale = 0.860f,
                releaseDampingX = 0.660f,
                releaseStiffnessX = 430f,
                releaseDampingY = 0.700f,
                releaseStiffnessY = 450f,
                releaseVelocity = 0.5f,
                popupStartScaleX = 0.38f,
                popupStartScaleY = 0.32f,
                popupDamping = 0.70f,
                popupStiffness = 420f,
                popupCollapseScale = 0.38f,
                popupCollapseDurationMs = 160L,
                overscrollMaxDp = 54f,
                overscrollDamping = 0.80f
            )

            4 -> MotionParams(
                pressCardScaleX = 0.922f,
                pressCardScaleY = 0.938f,
                pressBtnScale = 0.820f,
                releaseDampingX = 0.540f,
                releaseStiffnessX = 380f,
                releaseDampingY = 0.580f,
                releaseStiffnessY = 350f,
                releaseVelocity = 1.1f,
                popupStartScaleX = 0.30f,
                popupStartScaleY = 0.24f,
                popupDamping = 0.58f,
                popupStiffness = 380f,
                popupCollapseScale = 0.32f,
                popupCollapseDurationMs = 175L,
                overscrollMaxDp = 72f,
                overscrollDamping = 0.70f
            )

            else -> MotionParams(
                pressCardScaleX = 0.895f,
                pressCardScaleY = 0.920f,
                pressBtnScale = 0.760f,
                releaseDampingX = 0.430f,
                releaseStiffnessX = 330f,
                releaseDampingY = 0.470f,
                releaseStiffnessY = 300f,
                releaseVelocity = 1.8f,
                popupStartScaleX = 0.22f,
                popupStartScaleY = 0.16f,
                popupDamping = 0.48f,
                popupStiffness = 340f,
                popupCollapseScale = 0.25f,
                popupCollapseDurationMs = 185L,
                overscrollMaxDp = 92f,
                overscrollDamping = 0.60f
            )
        }
    }

    /**
     * Does nothing for disabled views or when the haptic preference is off. Exceptions from the
     * platform haptic call are swallowed, so a failed tick never breaks the caller.
     */
    fun performSubtleHaptic(view: View) {
        if (!view.isEnabled) return
        if (!DataStore.hapticFeedback) return
        try {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        } catch (_: Throwable) {
        }
    }

    /**
     * A non-null motionLevel overrides the current level; at 0 or below the view is left
     * untouched. The view is snapped to a squashed scale and then springs back to its resting
     * scale.
     */
    fun playTapPop(view: View, weight: Float = 0.88f, motionLevel: Int? = null) {
        val levelValue = motionLevel ?: level()
        if (levelValue <= 0) return
        val base = resolveBaseScale(view)
        val baseSx = base.first
        val baseSy = base.second

        val p = params(levelValue)
        // pressBtnScale is normalised to level 3's 0.86, multiplied by weight, then kept within
        // 0.68 to 0.96. At level 3 with weight 0.88 this gives 0.88. At level 5, 0.76 / 0.86 *
        // 0.88 is about 0.778.
        val scale = (p.pressBtnScale / 0.86f * weight).coerceIn(0.68f, 0.96f)

        view.scaleX = baseSx * scale
        // Y shrinks less than X because it gets back 18% of the gap to 1. With X at 0.88, Y is
        // 0.88 + 0.12 * 0.18 = 0.8816, a brief wide, flat squash.
        view.scaleY = baseSy * (scale + (1f - scale) * 0.18f)

        // The springs are the view's cached ones, so a second pop during a running one retargets
        // it instead of stacking another animator.
        springFor(
            view,
            R.id.motion_tag_spring_x,
            DynamicAnimation.SCALE_X,
            baseSx,
            p.releaseDampingX,
            p.releaseStiffnessX
        ).also {
            // Levels with a release velocity add an outward kick, 1.4 times on X and 0.9 times on
            // Y, so the view overshoots its base before it settles. Levels 1 and 2 have no kick.
            if (p.releaseVelocity > 0f) it.setStartVelocity(p.releaseVelocity * 1.4f)
        }.start()

        springFor(
            view,
            R.id.motion_tag_spring_y,
            DynamicAnimation.SCALE_Y,
            baseSy,
            p.releaseDampingY,
            p.releaseStiffnessY
        ).also {
            if (p.releaseVelocity > 0f) it.setStartVelocity(p.releaseVelocity * 0.9f)
        }.start()
    }

    /**
     * The tab's view pops on selection and again on reselection, with the same weight each time;
     * unselection does nothing.
     */
    fun attachSmoothTabPop(layout: TabLayout) {
        layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab ends the callback without animating.
                val tabView = tab?.view ?: return
                playTapPop(tabView, 0.88f)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {
                val tabView = tab?.view ?: return
                playTapPop(tabView, 0.88f)
            }
        })
    }

    /**
     * Returns the resting scale that press and pop springs return to. While an axis spring is
     * running and a base is already stored, the stored base is kept, so a press that lands
     * mid-animation does not adopt the half-shrunk scale as its new rest. Otherwise the current
     * scale is recorded again, with anything at or below 0.2 treated as 1, so a view caught
     * collapsed still returns to full size.
     */
    private fun resolveBaseScale(view: View): Pair<Float, Float> {
        val springX =
            view.getTag(R.id.motion_tag_spring_x) as? SpringAnimation
        val springY =
            view.getTag(R.id.motion_tag_spring_y) as? SpringAnimation
        val savedSx = view.getTag(R.id.motion_tag_base_sx) as? Float
        val savedSy = view.getTag(R.id.motion_tag_base_sy) as? Float

        if (savedSx == null || springX?.isRunning != true) {
            view.setTag(
                R.id.motion_tag_base_sx,
                view.scaleX.takeIf { it > 0.2f } ?: 1f
            )
        }
        if (savedSy == null || springY?.isRunning != true) {
            view.setTag(
                R.id.motion_tag_base_sy,
                view.scaleY.takeIf { it > 0.2f } ?: 1f
            )
        }

        // Each tag holds a Float at this point, because it was either already stored as one or
        // just written above.
        val sx = view.getTag(R.id.motion_tag_base_sx) as? Float ?: 1f
        val sy = view.getTag(R.id.motion_tag_base_sy) as? Float ?: 1f
        return sx to sy
    }

    /**
     * Cancels both scale springs and snaps the view to its stored base scale, or to 1 if no base
     * was ever recorded.
     */
    fun resetSmoothPressState(view: View) {
        (view.getTag(R.id.motion_tag_spring_x) as? SpringAnimation)?.cancel()
        (view.getTag(R.id.motion_tag_spring_y) as? SpringAnimation)?.cancel()

        val sx = view.getTag(R.id.motion_tag_base_sx) as? Float ?: 1f
        val sy = view.getTag(R.id.motion_tag_base_sy) as? Float ?: 1f
        view.scaleX = sx
        view.scaleY = sy
    }

    /**
     * Every overscroll offset reaches the screen through this method. Offsets under 0.1 px snap to
     * 0, so a spring tail never leaves children a fraction of a pixel off. The value is stored in
     * the shared Ref, which the attach listener and isFinished read, and in a view tag. Every
     * currently attached child gets it as translationY, and the list is invalidated so it redraws.
     */
    private fun applyChildrenOffset(
        appliedOffset: Ref.FloatRef,
        scrollView: RecyclerView,
        offset: Float
    ) {
        val next = if (abs(offset) < 0.1f) 0f else offset
        appliedOffset.element = next
        scrollView.setTag(R.id.motion_tag_overscroll_offset, next)
        for (i in 0 until scrollView.childCount) {
            scrollView.getChildAt(i).translationY = appliedOffset.element
        }
        scrollView.invalidate()
    }

    /**
     * Maps a raw drag in dp to a stretch that grows ever more slowly and stays below maxDp,
     * because the factor is always under 1. The sign of the input is kept, and a zero input or a
     * non-positive cap gives 0.
     */
    internal fun computeDampedOverscrollDp(rawDp: Float, maxDp: Float): Float {
        if (rawDp == 0f || maxDp <= 0f) return 0f
        val sign = if (rawDp < 0f) -1f else 1f
        val x = abs(rawDp)

        // 对数型阻尼：x越大增长越平缓，接近但不超过 maxDp
        val factor = 1f - (1f / (1f + 1.15f * ln(1f + x / 24f)))
        // For maxDp 54 (level 3), a raw 24 dp gives ln 2 ≈ 0.693 and a factor of 1 - 1/1.797 ≈
        // 0.44, about 24 dp. The 260 dp clamp limit gives a factor of about 0.74, about 40 dp.
        return sign * maxDp * factor
    }

    /**
     * Clears both pull distances, replaces any running return spring, and animates the applied
     * offset back to 0. An optional start velocity in px per second comes from onAbsorb.
     */
    private fun springBack(
        pullDistanceTop: Ref.FloatRef,
        pullDistanceBottom: Ref.FloatRef,
        springAnimRef: Ref.ObjectRef<SpringAnimation?>,
        appliedOffset: Ref.FloatRef,
        scrollView: RecyclerView,
        velocity: Float = 0f,
    ) {
        // Zeroing both sides first lets the end listener below tell whether a new pull began while
        // the spring ran.
        pullDistanceTop.element = 0f
        pullDistanceBottom.element = 0f

        // Only one return spring may drive the offset. The previous one is cancelled before a new
        // one is made; its end listener then sees canceled as true and leaves the offset alone.
        springAnimRef.element?.cancel()
        springAnimRef.element = null

        // An offset under half a pixel with little velocity (below 20 px/s) snaps to 0 instead of
        // animating.
        if (abs(appliedOffset.element) < 0.5f && abs(velocity) < 20f) {
            applyChildrenOffset(appliedOffset, scrollView, 0f)
            return
        }

        // A disabled list also snaps back without animation.
        if (!scrollView.isEnabled) {
            applyChildrenOffset(appliedOffset, scrollView, 0f)
            return
        }

        val p = params()
        // The spring animates a free float rather than a view property, and each update is pushed
        // to all children through applyChildrenOffset.
        val spring = SpringAnimation(FloatValueHolder(appliedOffset.element)).apply {
            this.spring = SpringForce(0f).apply {
                // Damping is held at 0.75 or more, so the list settles with little overshoot even
                // at level 5, whose 0.60 would bounce. Stiffness is fixed and does not follow the
                // level.
                dampingRatio = p.overscrollDamping.coerceAtLeast(0.75f)
                stiffness = 380f
            }
            setStartValue(appliedOffset.element)
            // Start velocity is limited to ±2200 px/s, so a hard fling gives only a bounded
            // bounce.
            if (velocity != 0f) setStartVelocity(velocity.coerceIn(-2200f, 2200f))
            addUpdateListener { _, value, _ ->
                applyChildrenOffset(appliedOffset, scrollView, value)
            }
            // The final zeroing runs only when the spring came to rest on its own and no pull
            // started on either side meanwhile.
            addEndListener { _, canceled, _, _ ->
                if (!canceled && pullDistanceTop.element == 0f && pullDistanceBottom.element == 0f) {
                    applyChildrenOffset(appliedOffset, scrollView, 0f)
                }
            }
        }
        spring.start()
        springAnimRef.element = spring
    }

    /**
     * Turns the shared pull distances into a child offset while a finger is dragging: a top pull
     * moves children down and a bottom pull moves them up. Any return spring is cancelled first,
     * since the drag now owns the offset.
     */
    private fun updateFromPullDistances(
        pullDistanceTop: Ref.FloatRef,
        pullDistanceBottom: Ref.FloatRef,
        springAnimRef: Ref.ObjectRef<SpringAnimation?>,
        scrollView: RecyclerView,
        density: Float,
        appliedOffset: Ref.FloatRef,
    ) {
        // Normally only one side is non-zero, because onPullDistance clears the opposite side. The
        // difference therefore carries both size and direction.
        val pull = pullDistanceTop.element - pullDistanceBottom.element
        springAnimRef.element?.cancel()
        springAnimRef.element = null

        if (abs(pull) < 0.0001f) {
            applyChildrenOffset(appliedOffset, scrollView, 0f)
            return
        }

        // Pull distances are fractions of the list height, and the height is taken as at least 300
        // px so a short list still stretches. Example: a pull of 0.1 on a 1000 px list at density
        // 2.5 gives 0.1 * 1000 / 2.5 * 0.62 = 24.8 dp of gesture. At level 3 that damps to about
        // 24.3 dp, or about 61 px.
        val height = scrollView.height.coerceAtLeast(300)
        val gestureDp = (pull * height / density) * 0.62f
        val maxDp = params().overscrollMaxDp
        // The gesture is limited to ±260 dp before damping, which bounds the stretch at roughly
        // 74% of overscrollMaxDp.
        val damped = computeDampedOverscrollDp(gestureDp.coerceIn(-260f, 260f), maxDp)

        applyChildrenOffset(appliedOffset, scrollView, damped * density)
    }

    /**
     * 为列表挂上带阻尼的越界拉伸，松手后由 SpringAnimation 回弹到 0。
     */
    fun attachSmoothOverscroll(scrollView: RecyclerView) {
        // A list is attached only once; the tag makes later calls return at once, so the listeners
        // and the factory are installed only the first time.
        if (scrollView.getTag(R.id.motion_tag_overscroll_attached) == true) return
        scrollView.setTag(R.id.motion_tag_overscroll_attached, true)

        // 初始化时重置列表自身的 translationY，偏移只作用于子项
        scrollView.translationY = 0f

        // Density is read once at attach time and used for every later dp and px conversion.
        val density = scrollView.resources.displayMetrics.density

        // EdgeEffect 的累计拉伸距离（0..2）
        val pullDistanceTop = Ref.FloatRef()
        val pullDistanceBottom = Ref.FloatRef()

        // 当前已应用到子项的偏移（px）
        val appliedOffset = Ref.FloatRef()
        // Holds the return spring currently driving appliedOffset, or null. Every writer cancels
        // the old spring before replacing or clearing it, so at most one spring moves the
        // children.
        val springAnim = Ref.ObjectRef<SpringAnimation?>()

        // RecyclerView reattaches item views as it scrolls, and applyChildrenOffset reaches only
        // the children present at that moment. This listener gives a newly attached view the
        // current offset and clears a leaving one, so a recycled view never comes back displaced.
        scrollView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Keep newly-attached items aligned with the current offset.
                val offset = appliedOffset.element
                if (offset == 0f) {
                    if (view.translationY != 0f) view.translationY = 0f
                } else {
                    view.translationY = offset
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // 离屏 item 立刻清零
                if (view.translationY != 0f) view.translationY = 0f
            }
        })

        // The factory is asked for a separate effect per edge. Left and right get the stock
        // effect; top and bottom get an effect that paints nothing and instead translates the
        // children.
        scrollView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                if (direction != 1 && direction != 3) {
                    return EdgeEffect(view.context)
                }

                // direction: EdgeEffectFactory.DIRECTION_TOP=1 (顶部), DIRECTION_BOTTOM=3 (底部)
                val isTop = direction == 1
                // dirSign turns an absorbed fling speed into an offset direction: positive
                // (children move down) at the top, negative at the bottom.
                val dirSign = if (isTop) 1f else -1f

                return object : EdgeEffect(view.context) {
                    /**
                     * Reports the pull accumulated for this side; onRelease and isFinished read it
                     * through the distance property.
                     */
                    override fun getDistance(): Float {
                        return (if (isTop) pullDistanceTop else pullDistanceBottom).element
                    }

                    /**
                     * The older one-argument pull uses a centred displacement and goes through the
                     * same path.
                     */
                    override fun onPull(deltaDistance: Float) {
                        onPullDistance(deltaDistance, 0.5f)
                    }

                    override fun onPull(deltaDistance: Float, displacement: Float) {
                        onPullDistance(deltaDistance, displacement)
                    }

                    /**
                     * Accumulates this side's pull within 0 to 2 and returns how much of the delta
                     * was consumed. Example: prev 1.9 with delta 0.3 ends at 2.0 and returns 0.1.
                     * Prev 0.05 with delta -0.2 ends at 0 and returns -0.05, so a reverse drag
                     * unwinds the stretch.
                     */
                    override fun onPullDistance(deltaDistance: Float, displacement: Float): Float {
                        // A disabled list consumes nothing and keeps its current offset.
                        if (!scrollView.isEnabled) return 0f
                        val prev = getDistance()
                        val next = (prev + deltaDistance).coerceIn(0f, 2f)
                        val consumed = next - prev

                        if (consumed != 0f) {
                            if (isTop) {
                                pullDistanceTop.element = next
                                // Pulling one edge clears the other, so the two sides never hold a
                                // stretch at the same time.
                                if (next > 0f) pullDistanceBottom.element = 0f
                            } else {
                                pullDistanceBottom.element = next
                                if (next > 0f) pullDistanceTop.element = 0f
                            }
                            updateFromPullDistances(
                                pullDistanceTop,
                                pullDistanceBottom,
                                springAnim,
                                scrollView,
                                density,
                                appliedOffset
                            )
                        }
                        return consumed
                    }

                    override fun onRelease() {
                        // A release with no stretch held and the children already at rest is
                        // ignored, so repeated releases do not restart the spring.
                        if (distance <= 0f && abs(appliedOffset.element) < 0.5f) return
                        if (isTop) pullDistanceTop.element = 0f else pullDistanceBottom.element = 0f

                        // The offset springs home only when both sides are clear; otherwise the
                        // remaining side is applied again as a still-held drag.
                        if (pullDistanceTop.element <= 0f && pullDistanceBottom.element <= 0f) {
                            springBack(
                                pullDistanceTop,
                                pullDistanceBottom,
                                springAnim,
                                appliedOffset,
                                scrollView,
                                0f
                            )
                        } else {
                            updateFromPullDistances(
                                pullDistanceTop,
                                pullDistanceBottom,
                                springAnim,
                                scrollView,
                                density,
                                appliedOffset
                            )
                        }
                    }

                    /**
                     * Handles a fling hitting this edge: this side's stored pull is dropped and
                     * the return spring starts with a velocity taken from the fling. The velocity
                     * is limited to 0 to 6000 and scaled by 0.16, so 5000 px/s at the top starts
                     * the spring at 800 px/s downward, and at the bottom at -800.
                     */
                    override fun onAbsorb(velocity: Int) {
                        if (!scrollView.isEnabled) return
                        if (isTop) pullDistanceTop.element = 0f else pullDistanceBottom.element = 0f

                        val clipped = velocity.coerceIn(0, 6000)
                        val velPx = dirSign * clipped * 0.16f
                        springBack(
                            pullDistanceTop,
                            pullDistanceBottom,
                            springAnim,
                            appliedOffset,
                            scrollView,
                            velPx
                        )
                    }

                    /**
                     * Nothing is painted for the effect. The visible stretch comes entirely from
                     * the children's translation, and returning false asks for no further frames
                     * from this effect.
                     */
                    override fun draw(canvas: Canvas): Boolean = false

                    /**
                     * Counts as finished only when nothing is pulled, the children are within half
                     * a pixel of rest, and no return spring is running. It therefore reports
                     * unfinished while the offset is still animating.
                     */
                    override fun isFinished(): Boolean {
                        return distance <= 0f && abs(appliedOffset.element) < 0.5f &&
                                (springAnim.element == null || springAnim.element?.isRunning != true)
                    }

                    /**
                     * Stops the effect at once: clears this side and, if the other side holds
                     * nothing, cancels any return spring and snaps the children to 0 without
                     * animation.
                     */
                    override fun finish() {
                        if (isTop) pullDistanceTop.element = 0f else pullDistanceBottom.element = 0f
                        if (pullDistanceTop.element <= 0f && pullDistanceBottom.element <= 0f) {
                            springAnim.element?.cancel()
                            springAnim.element = null
                            applyChildrenOffset(appliedOffset, scrollView, 0f)
                        }
                    }
                }
            }
        }
    }

    /**
     * ViewPager2 切页时按偏移量轻微缩放并淡出页面。
     */
    fun attachSmoothPageTransformer(pager: ViewPager2) {
        // setPageTransformer replaces any earlier transformer on the pager. The level is read on
        // every transform call, so a level change affects the next page movement.
        pager.setPageTransformer { page, position ->
            applyPageTransform(pager, page, position)
        }
    }

    private fun applyPageTransform(
        pager: ViewPager2,
        page: View,
        position: Float,
    ) {
        // A disabled pager resets pages to full size and full opacity.
        if (!pager.isEnabled) {
            page.scaleX = 1f
            page.scaleY = 1f
            page.alpha = 1f
            return
        }

        val levelValue = level()
        // Pages more than one width away are treated as exactly one width away.
        val offset = abs(position).coerceIn(0f, 1f)
        // The shrink grows with both the distance from centre and the level. At level 3, a page at
        // position ±0.5 gets scale 1 - (0.018 + 0.015) * 0.5 = 0.9835 and alpha 0.92. Fully
        // off-centre at level 5 it gets scale 0.955 and alpha 0.84. Even level 0 shrinks by 1.5%
        // at the edge.
        val targetScale = 1f - (levelValue * 0.006f + 0.015f) * offset
        val alpha = 1f - offset * 0.16f

        page.scaleX = targetScale
        page.scaleY = targetScale
        page.alpha = alpha
    }

    /**
     * Springs a pressed view back to its stored base. With force, the springs use a critically
     * damped ratio of 1.0 at stiffness 600 and no kick, so cancelled or slid-off presses return
     * quickly without wobble. A normal release uses the level's springs and, when allowed, a start
     * velocity.
     */
    private fun releaseSpring(
        view: View,
        baseSx: Float,
        baseSy: Float,
        allowBounce: Boolean,
        force: Boolean = false
    ) {
        val p = params()
        val dampingX = if (force) 1.0f else p.releaseDampingX
        val stiffnessX = if (force) 600f else p.releaseStiffnessX
        val dampingY = if (force) 1.0f else p.releaseDampingY
        val stiffnessY = if (force) 600f else p.releaseStiffnessY

        // X 轴弹簧：回到基准缩放，允许回弹时附带初速度
        val springX = springFor(
            view,
            R.id.motion_tag_spring_x,
            DynamicAnimation.SCALE_X,
            baseSx,
            dampingX,
            stiffnessX
        )
        // The kick applies only to an ordinary release at levels 3 to 5, the levels with a
        // positive releaseVelocity.
        if (allowBounce && !force && p.releaseVelocity > 0f) {
            springX.setStartVelocity(p.releaseVelocity)
        }
        springX.start()

        // Y 轴弹簧：初速度与 X 轴反向并减弱
        val springY = springFor(
            view,
            R.id.motion_tag_spring_y,
            DynamicAnimation.SCALE_Y,
            baseSy,
            dampingY,
            stiffnessY
        )
        if (allowBounce && !force && p.releaseVelocity > 0f) {
            // At level 4 this starts X at +1.1 and Y at -0.66 scale units per second, so the two
            // axes move apart for a moment before settling.
            springY.setStartVelocity(-p.releaseVelocity * 0.6f)
        }
        springY.start()
    }

    /**
     * Returns the one SpringAnimation cached on the view under tagKey, creating it on first use
     * for the given property. A cached animation has its target, damping and stiffness replaced in
     * place, so a running spring retargets smoothly. The property argument is used only on
     * creation, so each tag key must always be paired with the same property on a given view.
     */
    fun springFor(
        view: View,
        tagKey: Int,
        property: DynamicAnimation.ViewProperty,
        finalPosition: Float,
        damping: Float,
        stiffness: Float,
    ): SpringAnimation {
        val existing =
            view.getTag(tagKey) as? SpringAnimation
        if (existing != null) {
            existing.spring.finalPosition = finalPosition
            existing.spring.dampingRatio = damping
            existing.spring.stiffness = stiffness
            return existing
        }
        val created = SpringAnimation(view, property)
        created.spring = SpringForce(finalPosition).apply {
            dampingRatio = damping
            this.stiffness = stiffness
        }
        view.setTag(tagKey, created)
        return created
    }

    /**
     * 给任意卡片 / 按钮 View 挂上"按下收缩、抬起回弹"手感。
     * 同一 View 重复调用是安全的（通过 setTag 标记）。
     */
    @SuppressLint("ClickableViewAccessibility")
    fun attachSmoothPress(view: View, isButton: Boolean = false) {
        // The tag marker turns repeat calls into no-ops. The listener set here replaces any touch
        // listener already on the view.
        if (view.getTag(R.id.motion_tag_press_attached) == true) return
        view.setTag(R.id.motion_tag_press_attached, true)

        // touchSlop is the platform distance a finger may wander before a press counts as a drag.
        // pressed and the first raw position are per-view state captured by the listener.
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop.toFloat()
        var pressed = false
        var firstPressedX = 0f
        var firstPressedY = 0f

        view.setOnTouchListener { v, event ->
            // 运行时关闭：立即把当前残留 scale 还原，并切到纯透传态
            if (!v.isEnabled) {
                // A view disabled mid-press snaps to its stored base without a spring, and all
                // events pass through untouched.
                if (pressed) {
                    pressed = false
                    val sx = v.getTag(R.id.motion_tag_base_sx) as? Float ?: 1f
                    v.scaleX = sx
                    val sy = v.getTag(R.id.motion_tag_base_sy) as? Float ?: 1f
                    v.scaleY = sy
                }
                return@setOnTouchListener false
            }

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // 记录触摸点，供弹窗入场动画使用
                    TouchOriginTracker.recordTouchEvent(event)
                    // Raw screen coordinates are kept so the slop check is unaffected by the
                    // view's own scale while it shrinks.
                    firstPressedX = event.rawX
                    firstPressedY = event.rawY

                    val base = resolveBaseScale(v)
                    val baseSx = base.first
                    val baseSy = base.second
                    val p = params()
                    // Buttons shrink evenly by pressBtnScale, while cards use separate X and Y
                    // scales. Example: a card resting at scale 1 at level 3 targets 0.942 by
                    // 0.950.
                    val scaleX = (if (isButton) p.pressBtnScale else p.pressCardScaleX)
                    val scaleY = (if (isButton) p.pressBtnScale else p.pressCardScaleY)

                    pressed = true
                    // Touch listeners are not called for disabled views, so a view disabled while
                    // pressed is caught on the next frame and returned to its base scale.
                    v.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            if (pressed && !v.isEnabled) {
                                pressed = false
                                resetSmoothPressState(v)
                            }
                            if (!pressed) v.viewTreeObserver.removeOnPreDrawListener(this)
                            return true
                        }
                    })
                    // The press-in spring is fast and nearly free of bounce (ratio 0.95, stiffness
                    // 820) at every level; only the release follows the level.
                    springFor(
                        v,
                        R.id.motion_tag_spring_x,
                        DynamicAnimation.SCALE_X,
                        baseSx * scaleX,
                        0.95f,
                        820f
                    ).start()
                    springFor(
                        v,
                        R.id.motion_tag_spring_y,
                        DynamicAnimation.SCALE_Y,
                        baseSy * scaleY,
                        0.95f,
                        820f
                    ).start()
                    // Every branch returns false, so the view's own click, long-press and ripple
                    // handling still receive each event.
                    false
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (pressed) {
                        pressed = false
                        val baseSx = v.getTag(R.id.motion_tag_base_sx) as? Float ?: 1f
                        val baseSy = v.getTag(R.id.motion_tag_base_sy) as? Float ?: 1f
                        // UP releases with the level's bounce. CANCEL, which comes when a parent
                        // takes over the gesture, uses the forced settle.
                        val allowBounce = event.actionMasked != MotionEvent.ACTION_CANCEL
                        releaseSpring(v, baseSx, baseSy, allowBounce, force = !allowBounce)
                    }
                    false
                }

                MotionEvent.ACTION_MOVE -> {
                    if (pressed) {
                        val distance = Math.hypot(
                            (event.rawX - firstPressedX).toDouble(),
                            (event.rawY - firstPressedY).toDouble()
                        ).toFloat()
                        // Once the finger moves beyond the slop from where it went down, the press
                        // is abandoned with a forced settle. Later moves and the final UP do
                        // nothing, because pressed is now false.
                        if (distance > touchSlop) {
                            pressed = false
                            val baseSx =
                                v.getTag(R.id.motion_tag_base_sx) as? Float ?: 1f
                            val baseSy =
                                v.getTag(R.id.motion_tag_base_sy) as? Float ?: 1f
                            releaseSpring(v, baseSx, baseSy, allowBounce = false, force = true)
                        }
                    }
                    false
                }

                else -> false
            }
        }
    }

    /**
     * Chooses button styling when the requested scale is 0.935 or smaller. The scale value is used
     * only for that choice, so the default of 0.972 gives card behaviour.
     */
    fun attachSmoothPress(view: View, pressScale: Float = 0.972f) {
        attachSmoothPress(view, pressScale <= 0.935f)
    }

    /**
     * 底栏 / 浮动条出现：缩放与位移弹簧结束后调用一次 onFinished。
     */
    fun animateBarShow(
        view: View,
        fromCompact: Boolean = false,
        anchorEnd: Boolean = false,
        onFinished: () -> Unit
    ) {
        // There are two entrance shapes. With fromCompact, the bar starts very narrow (0.25 by
        // 0.72) around a pivot at the centre, or 85% across with anchorEnd, and has no vertical
        // travel. Otherwise it rises around a pivot near its bottom edge from a mild shrink, and
        // translationY is left as the caller set it for the spring below to carry to 0. At level
        // 3, the X start is 0.62 * -0.06 + 0.86 ≈ 0.823, kept within 0.78 to 0.95.
        val p = params()
        if (fromCompact) {
            view.pivotX = view.width * (if (anchorEnd) 0.85f else 0.5f)
            view.pivotY = view.height * 0.5f
            view.scaleX = 0.25f
            view.scaleY = 0.72f
            view.translationY = 0f
        } else {
            view.pivotX = view.width * 0.5f
            view.pivotY = view.height * 0.9f
            view.scaleX = ((1f - p.popupStartScaleX) * -0.06f + 0.86f).coerceIn(0.78f, 0.95f)
            view.scaleY = 0.84f
        }
        view.alpha = 0f

        // Listeners and end actions from an earlier fade are cleared before cancelling, so the
        // cancel does not notify a listener left by a previous call.
        view.animate().setListener(null).withEndAction(null).cancel()
        view.animate()
            .alpha(1f)
            .setDuration(150)
            .setInterpolator(smoothOutInterpolator)
            .start()

        val springX = springFor(
            view,
            R.id.motion_tag_spring_x,
            DynamicAnimation.SCALE_X,
            1f,
            p.popupDamping,
            p.popupStiffness
        )
        val springY = springFor(
            view,
            R.id.motion_tag_spring_y,
            DynamicAnimation.SCALE_Y,
            1f,
            p.popupDamping,
            p.popupStiffness
        )
        springY.cancel()
        springY.start()
        val springTy = springFor(
            view,
            R.id.motion_tag_spring_ty,
            DynamicAnimation.TRANSLATION_Y,
            0f,
            p.popupDamping.coerceAtLeast(0.6f),
            p.popupStiffness * 0.9f
        )

        // endCalled guards onFinished so it runs at most once. The listener also removes itself,
        // and it fires on cancellation too, since the canceled flag is ignored.
        var endCalled = false
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<*>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                animation?.removeEndListener(this)
                if (!endCalled) {
                    endCalled = true
                    onFinished()
                }
            }
        }

        // The spring that reports completion is springX when compact and springTy otherwise. It is
        // cancelled before the listener is attached, so that cancel cannot trigger onFinished
        // early. In the compact case springTy is only cancelled, because translationY was already
        // set to 0.
        if (fromCompact) {
            springTy.cancel()
            springX.cancel()
            springX.addEndListener(listener)
            springX.start()
        } else {
            springX.cancel()
            springX.start()
            springTy.cancel()
            springTy.addEndListener(listener)
            springTy.start()
        }
    }

    // 以 view 宽高的 (pivotX, pivotY) 比例为锚点弹出
    fun animatePopupBloomIn(view: View, pivotX: Float, pivotY: Float) {
        // A disabled view is shown at full size and opacity without animation.
        if (!view.isEnabled) {
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = 1f
            return
        }
        val p = params()

        // pivotX and pivotY are fractions of the current size, so 0.5 and 0 bloom from the top
        // centre. The view must already be measured, since a zero width puts the pivot at the left
        // edge.
        view.pivotX = view.width * pivotX
        view.pivotY = view.height * pivotY

        // Start scales come from the level: 0.38 by 0.32 at level 3, and 0.62 by 0.58 at level 1.
        view.scaleX = p.popupStartScaleX
        view.scaleY = p.popupStartScaleY
        view.alpha = 0f

        view.animate().cancel()
        view.animate()
            .alpha(1f)
            .setDuration(140)
            .setInterpolator(smoothOutInterpolator)
            .start()

        springFor(
            view,
            R.id.motion_tag_spring_x,
            DynamicAnimation.SCALE_X,
            1f,
            p.popupDamping,
            p.popupStiffness
        ).apply {
            // start() has no effect on a spring that is already running, so cancelling first makes
            // the spring begin again from the scale just assigned.
            cancel()
            start()
        }
        springFor(
            view,
            R.id.motion_tag_spring_y,
            DynamicAnimation.SCALE_Y,
            1f,
            p.popupDamping,
            p.popupStiffness
        ).apply {
            cancel()
            start()
        }
    }

    // FAB 位移：从 dx / dy 的偏移弹回，Y 轴弹向 targetTy
    fun animateFabMoveDelta(view: View, dx: Float, dy: Float, targetTy: Float) {
        // A disabled view jumps straight to the end position: no horizontal offset, and targetTy
        // vertically.
        if (!view.isEnabled) {
            view.translationX = 0f
            view.translationY = targetTy
            return
        }
        val p = params()
        // Both springs use the level's popup damping, held at 0.62 or more, and 92% of its
        // stiffness; level 5's 0.48 therefore becomes 0.62.
        val tension = p.popupDamping.coerceAtLeast(0.62f)
        val tightness = p.popupStiffness * 0.92f

        // Horizontal motion runs only for shifts over half a pixel: the view jumps to dx and
        // springs back to 0. A smaller dx leaves translationX and any running X spring untouched.
        if (abs(dx) > 0.5f) {
            view.translationX = dx
            springFor(
                view,
                R.id.motion_tag_spring_tx,
                DynamicAnimation.TRANSLATION_X,
                0f,
                tension,
                tightness
            ).apply {
                cancel()
                start()
            }
        }
        // The view jumps to dy only when dy exceeds half a pixel. Otherwise the spring below
        // starts from the current translationY, so a change of target alone still animates to
        // targetTy.
        if (abs(dy) > 0.5f) {
            view.translationY = dy
        }

        springFor(
            view,
            R.id.motion_tag_spring_ty,
            DynamicAnimation.TRANSLATION_Y,
            targetTy,
            tension,
            tightness
        ).apply {
            cancel()
            start()
        }
    }

    /* ============ AlertDialog：窗口只保留退出动画，
     * 入场由 SpringAnimation 接管，从最近的触摸点展开 */

    fun showSmooth(dialog: AlertDialog, anchor: View? = null): AlertDialog {
        // The anchor is passed to TouchOriginTracker.capture before the enabled check, so it is
        // recorded even when motion is off.
        anchor?.let { TouchOriginTracker.capture(it) }
        // With motion off, the window animations are removed entirely, so the dialog appears and
        // leaves without animation.
        if (!isEnabled) {
            dialog.window?.setWindowAnimations(0)
            dialog.show()
            return dialog
        }
        // The window animation style is applied before show(); the entrance itself is driven by
        // the springs set up below.
        dialog.window?.setWindowAnimations(R.style.SmoothDialogExitOnlyAnimation)
        dialog.show()

        // 拿 dialog 内容视图
        val win = dialog.window ?: return dialog
        val decor = win.decorView ?: return dialog
        // The panel is looked up first by the parentPanel id, then as the first child of the
        // content frame. If neither exists, the dialog stays shown without the spring entrance.
        val contentView = decor.findViewById<View>(R.id.parentPanel)
            ?: decor.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
            ?: return dialog

        // 取最近的触摸点作为入场原点
        val origin = TouchOriginTracker.peekRecentPoint()
        val p = params()

        // OneShotPreDrawListener runs once just before the first draw, after layout. Width, height
        // and screen position are real by then, and the panel never paints a frame at full size
        // before the entrance starts.
        OneShotPreDrawListener.add(contentView) {
            val w = contentView.width.toFloat().coerceAtLeast(1f)
            val h = contentView.height.toFloat().coerceAtLeast(1f)
            if (origin != null) {
                val loc = IntArray(2)
                contentView.getLocationOnScreen(loc)
                val containerCx = loc[0] + w / 2f
                val containerCy = loc[1] + h / 2f
                // The pivot is the touch point in the panel's own coordinates, kept inside the
                // middle 80% so the growth never anchors on an edge.
                contentView.pivotX = (origin.x - loc[0]).coerceIn(w * 0.1f, w * 0.9f)
                contentView.pivotY = (origin.y - loc[1]).coerceIn(h * 0.1f, h * 0.9f)

                // The panel also starts shifted 35% of the way toward the touch, after the shift
                // is capped at 45% of its size. Example: an 800 x 600 panel at (140, 700) touched
                // at (1000, 900) gets pivot (720, 200). dx of 460 is capped to 360, giving
                // translationX 126, and dy of -100 gives translationY -35.
                val dx = (origin.x - containerCx).coerceIn(-w * 0.45f, w * 0.45f)
                val dy = (origin.y - containerCy).coerceIn(-h * 0.45f, h * 0.45f)
                contentView.translationX = dx * 0.35f
                contentView.translationY = dy * 0.35f
            } else {
                contentView.pivotX = w / 2f
                contentView.pivotY = h / 2f
                contentView.translationX = 0f
                // Without a recent touch, the panel grows from its centre and rises from 14 dp
                // below.
                contentView.translationY = 14f * contentView.resources.displayMetrics.density
            }
            // Start scales are floored at 0.45 and 0.40, so at levels 3 to 5 dialogs start larger
            // than that level's popup start scale.
            contentView.scaleX = p.popupStartScaleX.coerceAtLeast(0.45f)
            contentView.scaleY = p.popupStartScaleY.coerceAtLeast(0.40f)
            contentView.alpha = 0f

            contentView.animate()
                .alpha(1f)
                .setDuration(150)
                .setInterpolator(smoothOutInterpolator)
                .start()

            // The translation springs use damping of at least 0.62 and 90% of the stiffness,
            // slightly softer than the scale springs, so the panel slides home a little behind its
            // growth.
            springFor(
                contentView, R.id.motion_tag_spring_tx,
                DynamicAnimation.TRANSLATION_X, 0f,
                p.popupDamping.coerceAtLeast(0.62f), p.popupStiffness * 0.90f
            ).start()
            springFor(
                contentView, R.id.motion_tag_spring_ty,
                DynamicAnimation.TRANSLATION_Y, 0f,
                p.popupDamping.coerceAtLeast(0.62f), p.popupStiffness * 0.90f
            ).start()
            springFor(
                contentView, R.id.motion_tag_spring_x,
                DynamicAnimation.SCALE_X, 1f,
                p.popupDamping, p.popupStiffness
            ).start()
            springFor(
                contentView, R.id.motion_tag_spring_y,
                DynamicAnimation.SCALE_Y, 1f,
                p.popupDamping, p.popupStiffness
            ).start()
        }
        return dialog
    }

    /**
     * Creates the dialog from the builder and sends it through the AlertDialog path; the returned
     * dialog is already showing.
     */
    fun showSmooth(builder: MaterialAlertDialogBuilder, anchor: View? = null): AlertDialog {
        return showSmooth(builder.create(), anchor)
    }

    // AppearanceSettingsFragment imports showSmooth and calls it on the builder.
    @JvmName("showSmoothExtension")
    fun MaterialAlertDialogBuilder.showSmooth(anchor: View? = null): AlertDialog = showSmooth(this, anchor)

    /** BottomSheetDialog：从底部弹出，pivot 在底边，带 translationY 入场。 */
    fun showSmooth(dialog: BottomSheetDialog): BottomSheetDialog {
        // With motion off, the window animation is cleared and the sheet simply shows.
        if (!isEnabled) {
            dialog.window?.setWindowAnimations(0)
            dialog.show()
            return dialog
        }
        dialog.show()
        // The sheet keeps its window animation, and only the sheet view gets the spring entrance.
        // A dialog without the design_bottom_sheet view is returned untouched.
        val root = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return dialog
        val p = params()

        OneShotPreDrawListener.add(root) {
            // Height is taken as at least 200 px for the start offset, and the pivot sits on the
            // bottom edge so the sheet grows upward. Example: a 1000 px sheet starts 220 px low at
            // a scale of 0.95 by 0.92.
            val h = root.height.toFloat().coerceAtLeast(200f)
            root.pivotX = root.width.toFloat() * 0.5f
            root.pivotY = h
            root.translationY = h * 0.22f
            root.scaleX = 0.95f
            root.scaleY = 0.92f
            root.alpha = 0f

            root.animate()
                .alpha(1f)
                .setDuration(150)
                .setInterpolator(smoothOutInterpolator)
                .start()

            // The slide spring's damping is floored at 0.65, a little higher than in the dialog
            // path, so the sheet settles with little bounce.
            springFor(
                root, R.id.motion_tag_spring_ty,
                DynamicAnimation.TRANSLATION_Y, 0f,
                p.popupDamping.coerceAtLeast(0.65f), p.popupStiffness * 0.9f
            ).start()
            springFor(
                root, R.id.motion_tag_spring_x,
                DynamicAnimation.SCALE_X, 1f,
                p.popupDamping, p.popupStiffness
            ).start()
            springFor(
                root, R.id.motion_tag_spring_y,
                DynamicAnimation.SCALE_Y, 1f,
                p.popupDamping, p.popupStiffness
            ).start()
        }
        return dialog
    }
}
