/*
 * Acts as a shortcut target that shows no UI of its own: a request to create a shortcut is
 * answered with a result intent describing the toggle shortcut, and an ordinary launch reports
 * shortcut usage and hands a TOGGLE command to ShortcutHelper. Both onCreate and onNewIntent go
 * through handleLaunchIntent, which first cancels any pending delayed finish so only one is ever
 * queued. If a start command was sent, the activity waits START_FINISH_DELAY_MS before finishing;
 * otherwise it finishes at once, and onDestroy drops a finish that is still pending.
 */
package io.nekohasekai.sagernet

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * 纯转发式快捷方式 Activity：
 * - 收到 ACTION_CREATE_SHORTCUT → 回传创建结果并 finish；
 * - 收到普通 launch（shortcut 点击）→ 转给 bg 进程干活 → finish；
 * - **自己不出 UI**。
 *
 * 命令语义由 [ShortcutHelper.performActionInBgProcess] 决定：
 * - TOGGLE：关 → 开；开 → 关；暂停 → 恢复
 * - ENABLE：确保"开"
 * - DISABLE：确保"关"
 * 同一命令的连点会被防抖忽略。
 */
class QuickToggleShortcut : Activity() {
    
    /**
     * Main-looper handler used only to post the delayed finish; finishRunnable holds the posted
     * instance so it can be removed later.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var finishRunnable: Runnable? = null
    
    /**
     * 处理本 Activity 收到的 intent。
     * - 是创建快捷方式的 intent → 回传结果；
     * - 是 shortcut/widget 触发的 launch → 转给 bg 进程执行命令，并短延时 finish。
     */
    private fun handleLaunchIntent(intent: Intent?) {
        // A second launch through onNewIntent can arrive while an earlier finish is still queued,
        // and removing it stops that stale callback from closing the activity early.
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        
        val isCreate = intent?.action == Intent.ACTION_CREATE_SHORTCUT
        if (isCreate) {
            // 创建快捷方式：直接回传结果 intent，并 finish。
            setResult(RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, ShortcutInfoCompat.Builder(
                this, "toggle"
            ).setIntent(Intent(this, QuickToggleShortcut::class.java).setAction(Intent.ACTION_MAIN))
                .setIcon(
                    IconCompat.createWithResource(
                        resources,
                        this@QuickToggleShortcut.packageName,
                        R.drawable.ic_shortcut_toggle_launcher
                    )
                ).setShortLabel(getString(R.string.quick_toggle)).build()))
            ShortcutHelper.finishNoAnim(this)
            return
        }
        
        // A missing extra or a null intent gives -1, meaning no specific profile, and usage is
        // then reported under the shared toggle id.
        val profileId = intent?.getLongExtra("profile", -1L) ?: -1L
        if (Build.VERSION.SDK_INT >= 25) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            shortcutManager?.reportShortcutUsed(
                if (profileId >= 0) "shortcut-profile-$profileId"
                else "toggle"
            )
        }
        
        // 直接读 DataStore.baseService 拿真实状态，再做命令映射。
        val sent = ShortcutHelper.performActionInBgProcess(this, ShortcutMode.TOGGLE, profileId)
        if (sent) {
            val runnable = Runnable { ShortcutHelper.finishNoAnim(this) }
            finishRunnable = runnable
            handler.postDelayed(runnable, ShortcutHelper.START_FINISH_DELAY_MS)
        } else {
            // 未发出启动命令（防抖命中或无需等待）：直接退出
            ShortcutHelper.finishNoAnim(this)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ShortcutHelper.disableTransitions(this)
        handleLaunchIntent(intent)
    }
    
    override fun onDestroy() {
        finishRunnable?.let(handler::removeCallbacks)
        finishRunnable = null
        super.onDestroy()
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        ShortcutHelper.disableTransitions(this)
        if (intent != null) {
            setIntent(intent)
        }
        handleLaunchIntent(intent ?: this.intent)
    }
}
