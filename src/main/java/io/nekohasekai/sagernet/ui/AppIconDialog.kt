/*
 * Builds and shows a dialog that lists every app icon with a preview, title and description, and
 * marks the current one. Preview bitmaps for all icons are rendered up front into a map, and the
 * selected-row colours are resolved once from the theme. Both are handed to AppIconAdapter, which
 * binds the rows and changes the icon on click. The adapter also gets the dialog so a tap can
 * dismiss it, so the dialog is created before the adapter and shown last.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView
import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.utils.Theme

object AppIconDialog {
    fun show(activity: Context, onSelected: ((AppIcon) -> Unit)? = null) {
        val currentIcon = AppIconManager.current(activity)
        val density = activity.resources.displayMetrics.density
        // Previews are square at 52 dp; at density 2.75 this is (52 × 2.75).toInt() = 143 px.
        val targetSizePx = (52 * density).toInt()

        // Icons whose drawable fails to load map to null, and the adapter then falls back to the
        // icon's resource.
        val previews = buildMap {
            for (icon in AppIcon.values()) {
                val drawable = AppIconManager.loadIcon(activity, icon)
                val bitmap = drawable?.let { dr ->
                    if (dr is BitmapDrawable) {
                        // A BitmapDrawable without a bitmap throws here, which aborts building the
                        // whole dialog.
                        val src = dr.bitmap ?: throw IllegalArgumentException("bitmap is null")
                        // Bitmaps already at preview size are reused as they are; others are
                        // scaled with filtering.
                        if (src.width == targetSizePx && src.height == targetSizePx) src
                        else Bitmap.createScaledBitmap(src, targetSizePx, targetSizePx, true)
                    } else {
                        // Render at preview size, then restore the drawable's original bounds
                        val saved = dr.bounds
                        // bounds may be the drawable's own Rect, which setBounds overwrites, so
                        // the four coordinates are copied into locals first.
                        val wasSetLeft = saved.left
                        val wasSetTop = saved.top
                        val wasSetRight = saved.right
                        val wasSetBottom = saved.bottom
                        dr.setBounds(0, 0, targetSizePx, targetSizePx)
                        val created = Bitmap.createBitmap(targetSizePx, targetSizePx, Bitmap.Config.ARGB_8888)
                        dr.draw(Canvas(created))
                        dr.setBounds(wasSetLeft, wasSetTop, wasSetRight, wasSetBottom)
                        created
                    }
                }
                put(icon, bitmap)
            }
        }

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_icon, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.change_icon)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        val colorPrimary = activity.getColorAttr(io.nekohasekai.sagernet.R.attr.colorPrimary)
        // Alpha 32 of 255 gives a roughly 12% primary tint, which is then composited over the
        // surface colour into an opaque row background.
        val selectedColor = ColorUtils.setAlphaComponent(colorPrimary, 32)
        val blendedSelected = ColorUtils.compositeColors(
            selectedColor,
            activity.getColorAttr(io.nekohasekai.sagernet.R.attr.colorSurface),
        )
        // The check-mark tint comes from Theme.resolveReadableThemeColor, given the primary colour
        // and the blended row background.
        val iconTint = Theme.resolveReadableThemeColor(
            activity,
            colorPrimary,
            blendedSelected,
        )
        val onSurface = activity.getColorAttr(android.R.attr.textColorPrimary)
        val onPrimary = activity.getColorAttr(android.R.attr.textColorPrimary)
        val typedValue = TypedValue()
        // The resolved resource id of the theme's selectable background is reused for every
        // unselected row.
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        val selectableItemBackground = typedValue.resourceId
        recyclerView.adapter = AppIconAdapter(
            previews = previews,
            density = density,
            currentIcon = currentIcon,
            checkTint = iconTint,
            selectedTextColor = onSurface,
            selectableItemBackgroundRes = selectableItemBackground,
            normalTextColor = onPrimary,
            selectedColor = blendedSelected,
            context = activity,
            onSelected = onSelected,
            dialog = dialog,
        )

        dialog.show()
    }

    /**
     * A row's tap (AppIconAdapter). Tapping the already-current icon only dismisses the dialog;
     * AppIconManager.set and the callback run only for a different icon.
     */
    @JvmStatic
    fun onIconSelected(
        selected: AppIcon,
        pressing: AppIcon,
        context: Context,
        onSelected: ((AppIcon) -> Unit)?,
        dialog: AlertDialog,
        view: View,
    ) {
        if (pressing != selected) {
            AppIconManager.set(context, pressing)
            onSelected?.invoke(pressing)
        }
        dialog.dismiss()
    }

    /**
     * Holds the row views found by id in item_app_icon; the adapter later casts the check view to
     * ImageView.
     */
    class IconViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val container: View = root.findViewById<View>(R.id.itemContainer)!!
        val preview: ShapeableImageView = root.findViewById<ShapeableImageView>(R.id.iconPreview)!!
        val title: TextView = root.findViewById<TextView>(R.id.iconTitle)!!
        val subtitle: TextView = root.findViewById<TextView>(R.id.iconSubtitle)!!
        val check: View = root.findViewById<View>(R.id.iconCheck)!!
    }

}
