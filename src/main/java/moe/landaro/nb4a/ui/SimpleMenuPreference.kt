/*
 * Draws a list-preference row whose choices open in a SmoothMenuPopup anchored to the row, and
 * falls back to the stock spinner when that popup can't be shown. The spinner's dropdown marks the
 * chosen entry with a tinted rounded pill and bold primary-colored text. createAdapter builds the
 * highlighting adapter. onBindViewHolder records the row view used as the anchor and resizes the
 * spinner. createAdapter, onBindViewHolder and setValue all set the adapter's currentPosition from
 * the stored value, so the highlight follows the value wherever it changes.
 */
package moe.landaro.nb4a.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.DropDownPreference
import androidx.preference.PreferenceViewHolder
import com.ownbox.app.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ui.motion.SmoothMenuPopup

/**
 * A DropDownPreference whose spinner wraps its content and whose choices are
 * shown in a SmoothMenuPopup when the anchor view is available.
 *
 * Additionally provides:
 * - A soft brand-tinted "pill" highlight for the selected item
 * - Text color change for selected item: Brand color (primary) and Bold text
 */
class SimpleMenuPreference : DropDownPreference {
    
    constructor(context: Context) : this(context, null)
    /**
     * Secondary constructors chain down to the four-argument form, defaulting the style attribute
     * to dropdownPreferenceStyle and the style resource to 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.dropdownPreferenceStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Null until createAdapter runs, which is why setValue and onBindViewHolder reach it through
     * safe calls.
     */
    private var mAdapter: SimpleMenuAdapter? = null
    /**
     * Holds the most recently bound row; it can later be detached, which onClick checks before
     * anchoring a popup to it.
     */
    private var boundAnchorView: View? = null

    override fun createAdapter(): ArrayAdapter<CharSequence> {
        mAdapter = SimpleMenuAdapter(context, R.layout.simple_menu_dropdown_item)
        // findIndexOfValue gives -1 when the value matches no entry value, so no row is
        // highlighted.
        mAdapter?.currentPosition = findIndexOfValue(value)
        return mAdapter!!
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        boundAnchorView = holder.itemView
        
        val spinner = holder.itemView.findViewById<Spinner>(R.id.spinner)
        if (spinner != null) {
            val params = spinner.layoutParams
            if (params != null) {
                // Use WRAP_CONTENT so the spinner hugs the content
                params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            }
            
            // Set custom popup background for rounded corners
            spinner.setPopupBackgroundResource(R.drawable.bg_spinner_dropdown)
            // Re-syncs the highlight on every bind, since the value may have changed while no row
            // was shown.
            mAdapter?.currentPosition = findIndexOfValue(value)
        }
    }
    
    override fun onClick() {
        // Override onClick to use our smooth pop-up animation instead of system spinner
        val anchorView = boundAnchorView
        val entries = entries
        val entryValues = entryValues
        
        // The popup path needs a bound row still attached to a window and non-empty entries and
        // values; failing any of these opens the system spinner through super.onClick.
        if (anchorView != null && anchorView.isAttachedToWindow && !entries.isNullOrEmpty() && !entryValues.isNullOrEmpty()) {
            // Can be -1 when the current value is absent from entryValues.
            val selectedPosition = findIndexOfValue(value)
            
            SmoothMenuPopup.showSingleChoice(
                context,
                anchorView,
                entries,
                selectedPosition,
                { which ->
                    val newValue = entryValues[which].toString()
                    // The change listener may veto the choice; only on true is the value stored,
                    // and that store also refreshes the adapter highlight through setValue.
                    if (callChangeListener(newValue)) {
                        value = newValue
                    }
                }
            )
        } else {
            // Fallback to default behavior if anchor view is not available
            super.onClick()
        }
    }

    override fun setValue(value: String?) {
        super.setValue(value)
        mAdapter?.let {
            it.currentPosition = findIndexOfValue(value)
            // Redraws rows so an open dropdown moves the pill to the new position.
            it.notifyDataSetChanged()
        }
    }

    // Custom Adapter to handle highlighting
    class SimpleMenuAdapter(context: Context, resource: Int) : ArrayAdapter<CharSequence>(context, resource) {
        
        /**
         * -1 never equals a real position, so it means no highlighted row.
         */
        var currentPosition: Int = -1
        
        // Display density for dp conversions
        private val density = context.resources.displayMetrics.density
        
        // Brand-tinted colors using the active theme
        private val iconAndSelectedTextColor: Int = getColorAttr(context, R.attr.colorPrimary)
        private val surfaceColor: Int = getColorAttr(context, R.attr.colorSurface)
        private val defaultTextColor: Int = getColorAttr(context, android.R.attr.textColorPrimary)
        
        /**
         * A surface luminance below 0.5 counts as dark, which selects the stronger alphas below:
         * 56 instead of 35 for the fill and 127 instead of 96 for the outline.
         */
        private val isDarkTheme = androidx.core.graphics.ColorUtils.calculateLuminance(surfaceColor) < 0.5
        
        // Soft translucent primary highlight blended over surface
        private val pillBgColor = androidx.core.graphics.ColorUtils.compositeColors(
            androidx.core.graphics.ColorUtils.setAlphaComponent(iconAndSelectedTextColor, if (isDarkTheme) 56 else 35),
            surfaceColor
        )
        // Faint primary outline
        private val pillStrokeColor = androidx.core.graphics.ColorUtils.setAlphaComponent(iconAndSelectedTextColor, if (isDarkTheme) 127 else 96)
        
        private val pillCornerRadius = context.resources.getDimension(R.dimen.popup_corner_radius)
        /**
         * Pixel sizes truncate toward zero: at density 1.5 the stroke is 2.25 → 2 px and the
         * insets are 6 and 3 px.
         */
        private val pillStrokeWidth = (1.5f * density).toInt()
        private val pillInsetHorizontal = (4f * density).toInt()
        private val pillInsetVertical = (2f * density).toInt()
        
        /**
         * A single drawable instance is reused by whichever view holds the current position.
         */
        private val selectedItemDrawable: android.graphics.drawable.InsetDrawable = android.graphics.drawable.InsetDrawable(
            android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = pillCornerRadius
                setColor(pillBgColor)
                setStroke(pillStrokeWidth, pillStrokeColor)
            },
            pillInsetHorizontal,
            pillInsetVertical,
            pillInsetHorizontal,
            pillInsetVertical
        )

        override fun getDropDownView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
            // The base adapter may return a recycled convertView, so both branches reset
            // background, color and typeface; otherwise a reused row could keep an old highlight.
            val view = super.getDropDownView(position, convertView, parent)
            // When the item layout's root isn't a TextView, this is null and only the background
            // changes.
            val textView = view as? TextView
            
            if (position == currentPosition) {
                // Selected item: pill background & primary text color
                view.background = selectedItemDrawable
                textView?.setTextColor(iconAndSelectedTextColor)
                textView?.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                // Unselected item: clear background & default theme text color
                view.background = null
                textView?.setTextColor(defaultTextColor)
                textView?.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
            
            return view
        }
    }
}
