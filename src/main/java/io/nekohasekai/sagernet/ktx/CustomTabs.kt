/*
 * Opens a web link in the browser the system picks for it.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.launchCustomTab(link: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
