/*
 * Shows the user the result of an update check. If an update exists, it offers a dialog that opens
 * the release page; otherwise it shows a toast saying which channel has nothing new. It builds a
 * dialog and toasts, so it has to run on the main thread.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.app

internal suspend fun AboutFragment.AboutContent.showUpdateResult(haveUpdate: Boolean, targetIsPreview: Boolean, shownVersion: String, isCurrentlyPreview: Boolean, targetUrl: String, compareTag: String) {
    // With no context nothing is shown at all, not even the toasts, although those use app.
    val context = context ?: return
    if (haveUpdate) {
        MaterialAlertDialogBuilder(context).apply {
            setTitle(if (targetIsPreview) R.string.update_dialog_title_preview else R.string.update_dialog_title_release)
            setMessage(context.getString(R.string.update_dialog_message, SagerNet.appVersionNameForDisplay, shownVersion))
            // The URL is resolved from targetUrl and compareTag only when yes is tapped, then
            // opened with a VIEW intent.
            setPositiveButton(R.string.yes) { _, _ ->
                val url = AboutFragment.AboutContent.resolveTrustedReleaseUrl(targetUrl, compareTag)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            setNegativeButton(R.string.no, null)
            show()
        }
    } else {
        // For example, no update when checking the release channel while running a preview build
        // gives the long toast, which names shownVersion and the current display version.
        if (!targetIsPreview && isCurrentlyPreview) {
            Toast.makeText(app, context.getString(R.string.check_update_release_no_but_preview_newer, shownVersion, SagerNet.appVersionNameForDisplay), Toast.LENGTH_LONG).show()
        } else if (targetIsPreview) {
            Toast.makeText(app, R.string.check_update_preview_no, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(app, R.string.check_update_release_no, Toast.LENGTH_SHORT).show()
        }
    }
}
