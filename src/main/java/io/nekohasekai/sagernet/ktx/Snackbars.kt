/*
 * Snackbars from pages: on the hosting ThemedActivity's coordinator. safeSnackbar may be called
 * from any thread and does nothing once the page has left its activity. needReload offers to reload
 * a running service after a setting it reads at start; needRestart offers to restart the app after
 * a setting that is read only when the app starts.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.MessageStore
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlin.system.exitProcess

fun Fragment.snackbar(text: CharSequence): Snackbar = (requireActivity() as ThemedActivity).snackbar(text)

fun Fragment.safeSnackbar(text: CharSequence) {
    runOnMainDispatcher {
        val activity = activity as? ThemedActivity ?: return@runOnMainDispatcher
        if (!isAdded || activity.isFinishing || activity.isDestroyed) return@runOnMainDispatcher
        activity.snackbar(text).show()
    }
}

fun Fragment.safeSnackbar(@StringRes id: Int) {
    val context = context ?: return
    safeSnackbar(context.getString(id))
}

/** Without a page, the snackbar goes to the activity MessageStore shows messages on. */
fun needReload(fragment: Fragment? = null) {
    if (!DataStore.serviceState.started) return
    val activity = (fragment?.activity ?: MessageStore.INSTANCE.currentActivity) as? ThemedActivity ?: return
    activity.snackbar(activity.getString(R.string.need_reload)).apply {
        setAction(R.string.apply) { SagerNet.reloadService() }
        show()
    }
}

fun needRestart(fragment: Fragment) {
    if (!fragment.isAdded) return
    fragment.snackbar(fragment.getString(R.string.need_restart)).apply {
        setAction(R.string.restart) { fragment.context?.triggerFullRestart() }
        show()
    }
}

/** Starts the launcher activity in a fresh task, then ends this process. */
fun Context.triggerFullRestart() {
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(intent)
    exitProcess(0)
}
