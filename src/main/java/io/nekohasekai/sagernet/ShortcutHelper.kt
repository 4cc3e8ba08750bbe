/*
 * Turns one shortcut intent into at most one service command, based on a snapshot of the
 * background service state. performActionInBgProcess first applies a debounce keyed on mode and
 * profile id, then sends ENABLE, DISABLE or TOGGLE to helpers that stop, switch profile, resume or
 * start the service, asking for VPN permission when the service mode needs it. The debounce fields
 * are shared across the whole process. The result is true only when startOrRequestVpn actually
 * started the service, which tells the caller to delay its finish.
 */
package io.nekohasekai.sagernet

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.VpnRequestActivity

/**
 * 无 UI 快捷方式的统一决策入口：
 * - 根据当前连接状态 + 意图执行**唯一指令**（发起 / 停 / 切换节点 / 恢复）；
 * - debounce 400ms：同一意图连点无效，避免把刚开的又关掉。
 *
 * 调用方：
 * - [QuickToggleShortcut]（纯转发 Activity，无 UI）。
 */
object ShortcutHelper {
    
    /** 发出启动命令后，快捷方式 Activity 延迟结束的时间。 */
    const val START_FINISH_DELAY_MS = 250L
    private const val DEBOUNCE_MS = 400L
    
    @Volatile private var lastTriggerElapsedMs: Long = 0L
    @Volatile private var lastTriggerProfileId: Long = Long.MIN_VALUE
    @Volatile private var lastTriggerMode: ShortcutMode? = null
    
    /** 关闭快捷方式 Activity 的进出场动画。 */
    fun disableTransitions(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 34) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(0, 0)
        }
    }
    
    /** 快捷方式 Activity 退出时统一使用：无转场动画。 */
    fun finishNoAnim(activity: Activity) {
        // The isFinishing check avoids calling finish twice, and transitions are overridden after
        // finish so the closing animation is also suppressed on older API levels.
        if (!activity.isFinishing) activity.finish()
        disableTransitions(activity)
    }
    
    /**
     * 执行指定意图。
     * @return true 表示已发出启动命令（caller 应在某段时间后 finish Activity）；
     *         false 表示被防抖拦截或无需等待（caller 可直接 finish）。
     */
    fun performActionInBgProcess(
        activity: Activity,
        mode: ShortcutMode,
        profileId: Long = -1L,
    ): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A repeat with the same mode and profile id within 400 ms is dropped: taps at 1000 and
        // 1300 ms elapsed differ by 300, which is under 400, so the second returns false, while a
        // tap at 1500 ms differs by 500 and passes. A dropped call does not refresh the timestamp,
        // and the first call never matches because lastTriggerMode starts as null.
        if (lastTriggerMode == mode && lastTriggerProfileId == profileId && now - lastTriggerElapsedMs < DEBOUNCE_MS) {
            return false
        }
        lastTriggerMode = mode
        lastTriggerProfileId = profileId
        lastTriggerElapsedMs = now
        
        val bgService = DataStore.baseService
        // With no bound service or no data, the state counts as Stopped, so TOGGLE and ENABLE will
        // try to start.
        val state = bgService?.data?.state ?: BaseService.State.Stopped
        
        return when (mode) {
            ShortcutMode.ENABLE -> handleEnable(activity, state)
            ShortcutMode.DISABLE -> {
                if (state.canStop) {
                    if (bgService != null) bgService.stopRunner(false)
                    else SagerNet.stopService()
                    showToast("已关闭连接")
                } else {
                    showToast("连接已关闭")
                }
                false
            }
            ShortcutMode.TOGGLE -> handleToggle(activity, bgService, state, profileId)
        }
    }
    
    // ========================= helpers =========================
    
    /** 直接用 bgService.data.state 的快照 + 发单条命令。 */
    private fun handleToggle(
        activity: Activity,
        bgService: BaseService.Interface?,
        state: BaseService.State,
        profileId: Long,
    ): Boolean {
        // 正在停止：再次发出停止命令。
        if (state == BaseService.State.Stopping) {
            if (bgService != null) bgService.stopRunner(false)
            else SagerNet.stopService()
            showToast("正在断开连接…")
            return false
        }
        // 已暂停 → Resume；不要因为"再点"把它关掉。
        if (state == BaseService.State.Suspended) {
            // 若 widget 指定了其他节点，只切换节点。
            if (profileId >= 0L && profileId != DataStore.selectedProxy) {
                DataStore.selectedProxy = profileId
                if (bgService != null) bgService.switchProfile(profileId) else SagerNet.switchProfileService(profileId)
                showToast("正在切换节点…")
                return false
            }
            resumeOrRequestVpn(activity)
            return false
        }
        // Stopping and Suspended are checked before canStop so a paused connection is resumed
        // rather than stopped. Example: while connected on profile 3, a tap carrying profile 7
        // switches to 7 and keeps running, but a tap carrying -1 or 3 stops.
        if (state.canStop) {
            // 若 widget 指定了其他节点，只切换节点，不停止。
            if (profileId >= 0L && profileId != DataStore.selectedProxy) {
                DataStore.selectedProxy = profileId
                if (bgService != null) bgService.switchProfile(profileId) else SagerNet.switchProfileService(profileId)
                showToast("正在切换节点…")
                return false
            }
            bgService?.stopRunner(false) ?: SagerNet.stopService()
            showToast("已关闭连接")
            return false
        }
        
        // Reached only when nothing can be stopped, so an explicit profile id becomes the
        // selection before starting.
        if (profileId >= 0L) DataStore.selectedProxy = profileId
        return startOrRequestVpn(activity)
    }
    
    private fun handleEnable(activity: Activity, state: BaseService.State): Boolean =
        when {
            state == BaseService.State.Suspended -> { resumeOrRequestVpn(activity); false }
            state.started || state == BaseService.State.Connecting -> {
                showToast("连接已开启")
                false
            }
            else -> startOrRequestVpn(activity)
        }
    
    /**
     * 启动 service；未选节点时选第一个未禁用分组中的节点。
     * VPN 模式下若尚未授权，打开 [VpnRequestActivity] 请求授权。
     */
    private fun startOrRequestVpn(activity: Activity): Boolean {
        // A selection of zero or below counts as none. The first profile outside a disabled group
        // is chosen, and a database failure is treated like an empty list.
        if (DataStore.selectedProxy <= 0) {
            val first = runCatching { SagerDatabase.proxyDao.getAll().firstOrNull { !DataStore.isGroupDisabled(it.groupId) } }.getOrNull()
            if (first == null) {
                showToast(activity.getString(R.string.profile_empty))
                return false
            }
            DataStore.selectedProxy = first.id
        }
        if (needsVpnPermission(activity)) {
            requestVpnPermission(activity);
            return false
        }
        SagerNet.startService()
        showToast("正在开启连接…")
        return true
    }
    
    /** 恢复连接；VPN 未授权则停止服务并请求授权。 */
    private fun resumeOrRequestVpn(activity: Activity) {
        if (needsVpnPermission(activity)) {
            // The service is stopped before permission is requested, leaving it stopped rather
            // than suspended.
            SagerNet.stopService()
            requestVpnPermission(activity)
        } else {
            SagerNet.smartResume()
            showToast("正在恢复连接…")
        }
    }
    
    /**
     * VpnService.prepare returns null once the app is already approved, so permission is needed
     * only in vpn mode with a non-null result.
     */
    private fun needsVpnPermission(activity: Activity): Boolean =
        DataStore.serviceMode == "vpn" && VpnService.prepare(activity) != null
    
    private fun requestVpnPermission(activity: Activity) {
        val intent = Intent(activity, VpnRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
    
    private fun showToast(message: String) {
        // Uses the application context so the toast is not tied to the finishing activity, and any
        // failure to show it is ignored.
        runCatching { Toast.makeText(SagerNet.application, message, Toast.LENGTH_SHORT).show() }
    }
}
