/*
 * Builds the About screen's views in code. addAboutLink adds tappable rows with dividers to a
 * list. showAboutSheet wraps any content view in a dialog with an optional title, a height-limited
 * scroll area and a Close button. showCoreDetails turns a plain-text core version report into
 * labelled rows and feature chips, then opens it through showAboutSheet. Each function creates new
 * views on every call, and the only state they share is the layout passed in.
 */
package io.nekohasekai.sagernet.ui.about

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.ItemAboutLinkBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ui.motion.SmoothMotion

fun addAboutLink(
    layout: LinearLayout,
    iconRes: Int,
    label: String,
    detail: String = "",
    external: Boolean = false,
    onClick: (View) -> Unit,
) {
    // A divider is added only when a row is already present, so dividers appear between rows and
    // never above the first one.
    if (layout.childCount > 0) {
        layout.addView(View(layout.context).apply {
            setBackgroundColor(context.getColor(R.color.about_line))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)).apply {
            // The 50 dp start inset lines the divider up with the text rather than the icon.
            marginStart = dp2px(50)
            marginEnd = dp2px(16)
        })
    }
    // The row is inflated without attaching it so that the parent's layout params apply, and it is
    // added at the end of this function.
    val binding = ItemAboutLinkBinding.inflate(LayoutInflater.from(layout.context), layout, false)
    binding.icon.setImageResource(iconRes)
    binding.label.text = label
    binding.detail.text = detail
    // A blank detail hides its view entirely instead of leaving an empty gap.
    binding.detail.isVisible = detail.isNotBlank()
    if (external) {
        binding.arrow.setImageResource(R.drawable.ic_about_external)
        binding.arrow.setPadding(dp2px(2), dp2px(2), dp2px(2), dp2px(2))
    } else if (layout.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        binding.arrow.scaleX = -1f
    }
    binding.root.setOnClickListener { onClick(it) }
    SmoothMotion.attachSmoothPress(binding.root, 0.975f)
    layout.addView(binding.root)
}

/**
 * A new drawable is returned on each call, so the card and every chip get their own background
 * instance.
 */
private fun coreBackground(context: Context, radius: Int) = GradientDrawable().apply {
    cornerRadius = dp2px(radius).toFloat()
    setColor(context.getColor(R.color.about_inset))
}

fun showAboutSheet(context: Context, anchor: View, content: View, title: String? = null): AlertDialog {
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp2px(21), dp2px(21), dp2px(21), dp2px(21))
    }
    if (title != null) {
        root.addView(TextView(context).apply {
            text = title
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(context.getColorAttr(android.R.attr.textColorPrimary))
            setPadding(0, 0, 0, dp2px(15))
        })
    }
    val scroll = object : ScrollView(context) {
        // Caps the content height at 52% of the screen.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val executeMaxHeight = (resources.displayMetrics.heightPixels * 0.52f).toInt()
            val measuredMaxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                executeMaxHeight
            } else {
                minOf(MeasureSpec.getSize(heightMeasureSpec), executeMaxHeight)
            }
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredMaxHeight, MeasureSpec.AT_MOST),
            )
        }
    }.apply {
        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }
    // The weight of 1 lets the scroll area shrink before the Close button does when the dialog is
    // short of room.
    root.addView(
        scroll,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        ),
    )
    val close = MaterialButton(context).apply {
        setText(R.string.close)
        isAllCaps = false
        textSize = 15f
        backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.about_close_bg))
        setTextColor(context.getColor(R.color.about_close_text))
        cornerRadius = dp2px(16)
        // Removing the state animator and elevation keeps the button flat, leaving press feedback
        // to attachSmoothPress.
        stateListAnimator = null
        elevation = 0f
        insetTop = 0
        insetBottom = 0
        minHeight = dp2px(48)
    }
    SmoothMotion.attachSmoothPress(close, 0.97f)
    root.addView(
    close,
    LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = dp2px(18)
    })
    val dialog = SmoothMotion.showSmooth(MaterialAlertDialogBuilder(context).setView(root), anchor)
    // The listener is attached only after the dialog exists, because it needs the dialog reference
    // to dismiss it.
    close.setOnClickListener { dialog.dismiss() }
    return dialog
}

fun showCoreDetails(context: Context, anchor: View, details: String) {
    // Blank lines are dropped and the rest are trimmed, so the first non-empty line is always
    // treated as the version line.
    val lines = details.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = coreBackground(context, 16)
        setPadding(dp2px(15), dp2px(9), dp2px(15), dp2px(9))
    }
    root.addView(card)
    // A row is skipped when its value is blank; a blank label gives a row with only the
    // right-aligned value.
    fun field(label: String, value: String) {
        if (value.isBlank()) return
        card.addView(LinearLayout(context).apply {
            setPadding(0, dp2px(5), 0, dp2px(5))
            gravity = Gravity.CENTER_VERTICAL
            if (label.isNotBlank()) addView(TextView(context).apply {
                text = label; textSize = 14f
                setTextColor(context.getColorAttr(android.R.attr.textColorSecondary))
            })
            addView(TextView(context).apply {
                text = value; textSize = 14f; gravity = Gravity.END
                setTextColor(context.getColorAttr(android.R.attr.textColorPrimary))
                setTextIsSelectable(true)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp2px(8)
            })
        })
    }
    // The text after the first colon is the version, so "core: X" shows "X", and a line with no
    // colon is shown whole; empty details give no version row.
    field(context.getString(R.string.about_version), lines.firstOrNull().orEmpty()
        .substringAfter(":", lines.firstOrNull().orEmpty()).trim())
    lines.drop(1).forEach { line ->
        when {
            // A line such as "goX@android/arm64" splits into a Go row showing "X" and a platform
            // row showing "Android / arm64".
            line.startsWith("go") && "@" in line -> {
                field("Go", line.substringBefore('@').removePrefix("go"))
                field(context.getString(R.string.about_platform), line.substringAfter('@').replace("android/", "Android / "))
            }
            line.startsWith("with_") -> {
                root.addView(ConstraintLayout(context).apply {
                    // Each comma-separated tag loses its "with_" prefix; known names get display
                    // spellings, and others such as "gvisor" keep their raw text.
                    val tagIds = line.split(',').map { tag ->
                        val name = when (val raw = tag.trim().removePrefix("with_")) {
                            "wireguard" -> "WireGuard"
                            "clash_api" -> "Clash API"
                            "quic" -> "QUIC"
                            "utls" -> "uTLS"
                            else -> raw
                        }
                        TextView(context).apply {
                            // Flow refers to its chips by id, so each chip gets a generated id
                            // before it is collected into tagIds.
                            id = View.generateViewId(); text = name; textSize = 12f
                            background = coreBackground(context, 8)
                            setTextColor(context.getColorAttr(android.R.attr.textColorPrimary))
                            setPadding(dp2px(8), dp2px(5), dp2px(8), dp2px(5))
                        }.also { addView(it, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT) }.id
                    }
                    addView(Flow(context).apply {
                        // Chips wrap onto new lines, packed to the start with 6 dp gaps in both
                        // directions.
                        referencedIds = tagIds.toIntArray(); setWrapMode(Flow.WRAP_CHAIN)
                        setHorizontalStyle(Flow.CHAIN_PACKED); setHorizontalBias(0f)
                        setHorizontalGap(dp2px(6)); setVerticalGap(dp2px(6))
                    }, ConstraintLayout.LayoutParams(0, 0).apply {
                        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    })
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp2px(14) })
            }
            else -> field("", line)
        }
    }
    showAboutSheet(context, anchor, root, context.getString(R.string.about_core))
}
