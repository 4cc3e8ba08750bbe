/*
 * Activity for the disable shortcut: on the first launch and on every new intent, it reports the
 * shortcut as used, passes ShortcutMode.DISABLE to ShortcutHelper.performActionInBgProcess, and
 * then finishes at once without animation.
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

class QuickDisableShortcut : Activity() {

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
        // Stores the newest intent so that getIntent returns it from now on.
        intent?.let { setIntent(it) }
        handleLaunchIntent()
    }

    override fun onDestroy() {
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        super.onDestroy()
    }

    private fun handleLaunchIntent() {
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        // ShortcutManager exists only from API 25, so usage is reported only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager::class.java)?.let { shortcutManager ->
                shortcutManager.reportShortcutUsed("disable")
            }
        }
        ShortcutHelper.performActionInBgProcess(this, ShortcutMode.DISABLE)
        // Finishes straight away, whatever performActionInBgProcess did.
        ShortcutHelper.finishNoAnim(this)
    }
}
