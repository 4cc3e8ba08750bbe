/*
 * Binds one row per AppIcon value, in enum order, using preview bitmaps and colours computed by
 * AppIconDialog. The row matching the current icon gets a rounded tinted background, a visible
 * tinted check and the selected text colour, while the others get the theme's selectable
 * background. Tapping a row applies and reports a new icon, then dismisses the dialog.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.R

class AppIconAdapter(
    private val previews: Map<AppIcon, Bitmap?>,
    private val density: Float,
    private val currentIcon: AppIcon,
    private val checkTint: Int,
    private val selectedTextColor: Int,
    private val selectableItemBackgroundRes: Int,
    private val normalTextColor: Int,
    private val selectedColor: Int,
    private val context: Context,
    private val onSelected: ((AppIcon) -> Unit)?,
    private val dialog: AlertDialog,
) : RecyclerView.Adapter<AppIconDialog.IconViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppIconDialog.IconViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_app_icon, parent, false)
        return AppIconDialog.IconViewHolder(v)
    }

    /**
     * Count and positions both come from AppIcon.values(), so position n always binds the nth enum
     * constant.
     */
    override fun getItemCount(): Int = AppIcon.values().size

    override fun onBindViewHolder(holder: AppIconDialog.IconViewHolder, position: Int) {
        val icon = AppIcon.values()[position]
        holder.title.setText(icon.titleRes)
        holder.subtitle.setText(icon.descRes)
        val bitmap = previews[icon]
        if (bitmap != null) {
            holder.preview.setImageBitmap(bitmap)
        } else {
            holder.preview.setImageResource(icon.iconRes)
        }
        // Preview corners are rounded to 12 dp, for example 33 px at density 2.75.
        holder.preview.shapeAppearanceModel =
            holder.preview.shapeAppearanceModel.toBuilder()
                .setAllCornerSizes(12f * density)
                .build()

        val selected = icon == currentIcon
        // Both branches set the background and title colour, because recycled holders may still
        // carry another row's state.
        holder.check.visibility = if (selected) View.VISIBLE else View.GONE
        if (selected) {
            holder.container.background = GradientDrawable().apply {
                // The selected background uses a 14 dp radius, a little larger than the preview's
                // 12 dp corners.
                cornerRadius = 14f * density
                setColor(selectedColor)
            }
            (holder.check as ImageView).setColorFilter(checkTint)
            holder.title.setTextColor(selectedTextColor)
        } else {
            holder.container.setBackgroundResource(selectableItemBackgroundRes)
            holder.title.setTextColor(normalTextColor)
        }

        val savedCurrentIcon = currentIcon
        val savedContext = context
        val savedOnSelected = onSelected
        val savedDialog = dialog
        holder.container.setOnClickListener(
            AboutFragmentOnClickListener(savedCurrentIcon, icon, savedContext, savedOnSelected, savedDialog)
        )
    }
}
