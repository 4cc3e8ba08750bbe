/*
 * Loads the license text off the caller's thread, puts it in a selectable TextView with email and
 * web links, and passes that view with the license title to showAboutSheet, anchored on the given
 * view.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ui.about.showAboutSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LicenseSheetLoader(
    private val ctx: Context,
    private val anchor: View,
    private val fragment: AboutFragment
) {
    suspend fun show() {
        // The load runs on the IO dispatcher, and the coroutine then resumes on the caller's
        // context to build the view.
        val text = withContext(Dispatchers.IO) {
            loadLicense(ctx)
        }
        val tv = TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setTextIsSelectable(true)
            setTextColor(getColorAttr(ctx, android.R.attr.textColorPrimary))
            setLineSpacing(0f, 1.25f)
            // Runs after the text is set, because it scans the current text.
            Linkify.addLinks(this, Linkify.EMAIL_ADDRESSES or Linkify.WEB_URLS)
        }
        ctx.showAboutSheet(anchor, tv, fragment.getString(R.string.about_license))
    }

}
