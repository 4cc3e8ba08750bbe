/*
 * A profile row's actions sheet, opened by its share button: edit, delete, copy the share link or
 * its compact form, export it to a file, show it as a QR code and test its speed, each as the
 * profiles page does it. The QR dialog draws the link in the form its tab picks.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.databinding.DialogProfileActionsBinding
import io.nekohasekai.sagernet.databinding.DialogQrcodeBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment.ConfigurationHolder
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import io.nekohasekai.sagernet.utils.ToolboxUiHelper

internal fun ConfigurationHolder.showProfileActions() {
    val parent = fragment.parent ?: return
    val context = binding.root.context
    val profile = entity
    val sheet = BottomSheetDialog(context)
    val actions = DialogProfileActionsBinding.inflate(parent.layoutInflater)
    actions.dialogProfileName.text = profile.displayName()
    actions.dialogProfileType.text = profile.displayType()
    actions.actionEditNode.isVisible = ProfileSettingsActivity.editorFor(profile.type) != null
    fun item(view: View, action: () -> Unit) = view.setOnClickListener {
        sheet.dismiss()
        action()
    }
    item(actions.actionEditNode) { ProfileSettingsActivity.editIntent(context, profile)?.let(context::startActivity) }
    item(actions.actionDeleteNode) { onRemove() }
    item(actions.actionExportClipboardStd) { copyLink(false) }
    item(actions.actionExportClipboardSn) { copyLink(true) }
    item(actions.actionExportFileNode) {
        parent.exportSingle = profile
        startProfilesExport(parent, profile.displayName())
    }
    item(actions.actionQrCodeNode) { parent.showQrCode(profile) }
    item(actions.actionSpeedTestNode) { parent.startSpeedTest(setOf(profile.id)) }
    sheet.setContentView(actions.root)
    sheet.show()
}

/** The profile's link as a QR code; the tabs switch between the standard and the compact link. */
internal fun ConfigurationFragment.showQrCode(profile: ProxyEntity) {
    val links = listOf(profile.toStdLink(), profile.toStdLink(true))
    if (links[0].isBlank()) {
        showUnsupportedLink10(this)
        return
    }
    val hints = listOf(R.string.qrcode_hint_standard, R.string.qrcode_hint_compact)
    val qr = DialogQrcodeBinding.inflate(layoutInflater)
    qr.tvQrcodeTitle.text = profile.displayName()
    qr.tvQrcodeType.text = profile.displayType()
    fun show(form: Int) {
        qr.ivQrcode.setImageBitmap(ToolboxUiHelper.createQrBitmap(links[form], 240.dp2px()))
        qr.tvQrcodeFormatHint.setText(hints[form])
    }
    for (form in listOf(R.string.qrcode_standard, R.string.qrcode_compact)) qr.qrcodeTabs.addTab(qr.qrcodeTabs.newTab().setText(form))
    qr.qrcodeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
        override fun onTabUnselected(tab: TabLayout.Tab) {}
        override fun onTabReselected(tab: TabLayout.Tab) {}
    })
    show(0)
    val dialog = MaterialAlertDialogBuilder(requireContext()).setView(qr.root).show()
    qr.btnCopyQrcodeLink.setOnClickListener {
        showExportedToClipboard(links[qr.qrcodeTabs.selectedTabPosition], listOf(profile), false, false, this)
    }
    qr.btnDismissQrcode.setOnClickListener { dialog.dismiss() }
    qr.btnCloseQrcode.setOnClickListener { dialog.dismiss() }
}
