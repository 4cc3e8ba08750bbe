/*
 * The custom icon page: a picture picked from the device becomes the Quick Settings tile's glyph
 * (CustomIconManager keeps it; the tile shows its alpha channel). A simulated tile previews the
 * glyph the tile would show, next to the launcher icon in use. Apply keeps the picked picture and
 * asks the system to redraw the tile; reset, after a confirmation, goes back to the app icon's own
 * tile glyph.
 */
package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.TileService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutCustomIconBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.utils.CustomIconManager

class CustomIconFragment : ToolbarFragment(R.layout.layout_custom_icon) {

    private lateinit var binding: LayoutCustomIconBinding

    /** The picture picked and not yet applied. */
    private var picked: Bitmap? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) onPicked(uri)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutCustomIconBinding.bind(view)
        toolbar.setTitle(R.string.menu_custom_icon)
        binding.btnImportPack.setOnClickListener { pickImage.launch("image/*") }
        binding.btnApplyPack.setOnClickListener { apply() }
        binding.btnResetDefault.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.custom_icon_reset_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ -> reset() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        showPreview()
    }

    private fun onPicked(uri: Uri) {
        val bitmap = runCatching {
            requireContext().contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }.onFailure { Logs.w(it) }.getOrNull()
        if (bitmap == null) {
            snackbar(getString(R.string.custom_icon_unreadable)).show()
            return
        }
        picked = bitmap
        showPreview()
    }

    private fun apply() {
        val bitmap = picked ?: return
        CustomIconManager.applyTile(requireContext(), bitmap)
        picked = null
        refreshTile()
        showPreview()
        snackbar(getString(R.string.custom_icon_applied)).show()
    }

    private fun reset() {
        CustomIconManager.resetTile(requireContext())
        picked = null
        refreshTile()
        showPreview()
    }

    /** The system calls the tile's onStartListening again, which redraws its icon. */
    private fun refreshTile() {
        val context = requireContext()
        runCatching {
            android.service.quicksettings.TileService.requestListeningState(
                context, ComponentName(context, TileService::class.java)
            )
        }.onFailure { Logs.w(it) }
    }

    /** The glyph the tile would show (the picked picture first), its label and state. */
    private fun showPreview() {
        val context = requireContext()
        val icon = AppIcon.fromName(DataStore.selectedAppIcon) ?: AppIconManager.current(context)
        binding.ivAppIconPreview.setImageResource(icon.iconRes)
        val glyph = picked?.extractAlpha() ?: CustomIconManager.loadTileAlphaBitmap(context)
        if (glyph != null) {
            binding.ivSimulatedTileIcon.setImageBitmap(glyph)
        } else {
            binding.ivSimulatedTileIcon.setImageResource(icon.tileIconRes)
        }
        binding.tvSimulatedTileName.text = getString(R.string.app_name)
        binding.tvSimulatedTileState.setText(
            if (DataStore.serviceState == BaseService.State.Connected) R.string.vpn_connected
            else R.string.vpn_disconnected
        )
        binding.btnApplyPack.isEnabled = picked != null
        binding.btnResetDefault.isEnabled = CustomIconManager.isTileApplied(context)
    }
}
