/*
 * Shows an update check failure as a short toast on app, using the exception's readableMessage.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast

import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage

internal suspend fun AboutFragment.AboutContent.showUpdateError(e: Exception) {
    Toast.makeText(app, e.readableMessage, Toast.LENGTH_SHORT).show()
}
