/*
 * Activity for the enable shortcut: on each launch or new intent, it reports the shortcut as used
 * and passes ShortcutMode.ENABLE to ShortcutHelper.performActionInBgProcess. If that call returns
 * true, it stays open for another 250 ms before finishing. finishRunnable holds the single pending
 * delayed finish, and each new launch and onDestroy cancel it.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.nekohasekai.sagernet.ShortcutHelper
import io.nekohasekai.sagernet.ShortcutMode

class QuickEnableShortcut : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private var finishRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ShortcutHelper.disableTransitions(this)
        handleLaunchIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        ShortcutHelper.disableTransitions(this)
        intent?.let { setIntent(it) }
        handleLaunchIntent()
    }

    override fun onDestroy() {
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        super.onDestroy()
    }

    private fun handleLaunchIntent() {
        // Cancels any finish queued by an earlier launch, so a repeated tap restarts the 250 ms
        // wait instead of closing early.
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager::class.java)?.let { shortcutManager ->
                shortcutManager.reportShortcutUsed("enable")
            }
        }
        val started = ShortcutHelper.performActionInBgProcess(this, ShortcutMode.ENABLE)
        if (started) {
            finishRunnable = Runnable {
                ShortcutHelper.finishNoAnim(this@QuickEnableShortcut)
            }.also { runnable ->
                handler.postDelayed(runnable, 250L)
            }
        } else {
            // If the action did not start, there is nothing to wait for, so the activity closes at
            // once.
            ShortcutHelper.finishNoAnim(this)
        }
    }
}
