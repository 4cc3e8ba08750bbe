/*
 * Builds the proxy service's foreground notification and keeps it up to date, and handles screen
 * and configuration broadcasts that steer it. One NotificationCompat.Builder is shared by every
 * path and guarded by buildLock. Methods ending in Locked expect the caller to already hold the
 * lock, while useBuilder, postNotificationSpeedUpdate and the toolbox methods take it themselves.
 * Speed samples go through postNotificationSpeedUpdate into renderSpeedLocked, which either
 * formats Live Update templates (using egress IP and country from an asynchronous probe) or writes
 * plain traffic text, and also feeds speed widgets. The constructor applies actions and calls
 * startForeground; destroy or detachWithoutCancel ends the instance.
 */
package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat

import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileOrder
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ui.SwitchActivity
import io.nekohasekai.sagernet.utils.IpRiskParser
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.canonicalCountryName
import io.nekohasekai.sagernet.utils.clearCache
import io.nekohasekai.sagernet.utils.isCacheStale
import io.nekohasekai.sagernet.utils.looksLikePublicIp
import io.nekohasekai.sagernet.utils.queryTrustedEgress
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.OwnBoxWidgetHelper

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Registers itself as the receiver in init and unregisters in destroy or detachWithoutCancel.
 * service is cast to Context throughout, and show casts it to Service, so the implementation
 * passed in must be both. isVisible only chooses PRIORITY_LOW over PRIORITY_MIN in the base
 * builder.
 */
class ServiceNotification(
    internal val service: BaseService.Interface,
    private val title: String,
    private val channelId: String,
    private val isVisible: Boolean = false
) : BroadcastReceiver() {

    companion object {

        /**
         * FLAG_IMMUTABLE exists from API 23 on. Below that only FLAG_UPDATE_CURRENT is set, which
         * makes a repeated PendingIntent with the same request code replace the earlier one's
         * extras.
         */
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        /**
         * The same id is used by startForeground, notify and cancel, so every update replaces the
         * one visible notification.
         */
        const val notificationId = 1

        const val ACTION_STOP = "stop"
        const val ACTION_PREVIOUS = "previous"
        const val ACTION_NEXT = "next"
        const val ACTION_SWITCH = "switch"
        const val ACTION_RESET = "reset"

        /**
         * Returned when the stored action set is empty.
         */
        val DEFAULT_ACTIONS = listOf(ACTION_STOP, ACTION_NEXT, ACTION_SWITCH)
        /**
         * Fixed display order. notificationActions sorts the stored set by this list, whatever
         * order the set itself has.
         */
        private val ACTION_ORDER = listOf(ACTION_STOP, ACTION_PREVIOUS, ACTION_NEXT, ACTION_SWITCH, ACTION_RESET)

        /**
         * Reads the configuration store key and falls back to DataStore.notificationActions when
         * it is absent. The result keeps ACTION_ORDER and is cut to three entries. For example,
         * {reset, previous, stop, switch} gives [stop, previous, switch]. Strings that are not in
         * ACTION_ORDER are dropped.
         */
        fun notificationActions(): List<String> {
            val set = DataStore.configurationStore.getStringSet("notificationActions")
                ?: DataStore.notificationActions
            if (set.isEmpty()) return DEFAULT_ACTIONS
            return ACTION_ORDER.filter { it in set }.take(3)
        }

        fun genTitle(ent: ProxyEntity): String {
            // The group lookup runs inside runCatching, so a database failure only drops the
            // prefix. For example, group "A" and name "B" give "A · B", while a name that is
            // already "A · B" is returned unchanged.
            val group = if (DataStore.showGroupInNotification) runCatching {
                SagerDatabase.groupDao.getById(ent.groupId)?.displayName()
            }.getOrNull() else null
            val name = ent.displayName()
            // 名称已带 "group · " 前缀时不再重复拼接
            return if (!group.isNullOrBlank() && !name.startsWith("$group · ")) "$group · $name" else name
        }

        /**
         * The suspended state's content (postSuspendedState): resume and stop buttons in place of
         * the actions, and no Live Update capsule extras.
         */
        @JvmStatic
        fun suspendedContent(context: Context, text: String?, notification: ServiceNotification, builder: NotificationCompat.Builder) {
            builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSubText(null)
                .setStyle(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .mActions.clear()
            // 恢复按钮：结束智能停机
            builder.addAction(
                notification.broadcastAction(
                    R.drawable.ic_notification_next,
                    context.getText(R.string.smart_auto_stop_resume),
                    "com.ownbox.app.SMART_RESUME",
                    6
                )
            )
            // Uses the same broadcast and request code 1 as the normal stop action, so both map to
            // one PendingIntent.
            builder.addAction(
                notification.broadcastAction(
                    R.drawable.ic_notification_stop,
                    context.getText(R.string.stop),
                    "io.nekohasekai.sagernet.CLOSE",
                    1
                )
            )
            // 清除 Live Update 胶囊相关 extras
            builder.extras.remove("capsule_text")
            builder.extras.remove("android.shortCriticalText")
            builder.extras.remove("miui.focus.param")
            builder.extras.remove("miui.focus.pics")
        }
    }

    @Volatile var currentEgressIp: String? = null
    @Volatile var currentEgressCountry: String? = null
    @Volatile var currentEgressCountryCode: String? = null
    /**
     * Holds only the latest probe. probeEgress cancels the previous job before starting a new one.
     */
    @Volatile private var egressProbeJob: Job? = null
    /** 出口 IP Live Update 每次新建探测都递增；旧异步结果不能覆盖新节点。 */
    internal val egressProbeGeneration = AtomicLong(0L)

    /**
     * Cleared on screen off, on suspension and on teardown. It gates widget feeding and toolbox
     * re-rendering; renderSpeedLocked still posts the notification itself regardless of this flag.
     */
    var listenPostSpeed = true
    /**
     * Taken once at construction and passed to LiveUpdateFormatter.buildInfo as the connection
     * start time.
     */
    private val connectStartTime = System.currentTimeMillis()
    /**
     * The last sample given to postNotificationSpeedUpdate. State changes, egress updates and
     * toolbox changes re-render it, so they do not have to wait for the next sample.
     */
    internal var lastStats = SpeedDisplayData()
    @Volatile private var currentTitle = title
    /**
     * CONFLATED keeps only the newest (profile id, speed) pair. The widget loop sleeps a second
     * between updates, so samples in between are dropped instead of queued.
     */
    private val widgetSamples =
        Channel<Pair<Long, SpeedDisplayData>>(Channel.CONFLATED)
    /**
     * Started lazily by the first sample that reaches widgets. destroy cancels it.
     */
    private var widgetJob: Job? = null
    /**
     * Replaced whole by rebuildBuilderLocked. Outside construction, every read and swap goes
     * through buildLock.
     */
    private var builder: NotificationCompat.Builder =
        createBaseBuilder(title)
    /**
     * kotlinx Mutex is not reentrant. Code that already holds it must call the Locked helpers, not
     * useBuilder or withLock again, or it suspends forever.
     */
    internal val buildLock = Mutex()
    // 上次应用的折叠文案与胶囊开关，变化时重建 builder
    @Volatile private var lastCollapsedText: String? = null
    /**
     * null never equals a real Boolean, so clearing this forces the next Live Update render to
     * rebuild the builder.
     */
    @Volatile private var lastShowCapsule: Boolean? = null
    /**
     * Registers for screen on/off and configuration changes before anything is shown. The
     * main-dispatcher coroutine adds actions and, when Live Update is on, the initial content
     * under buildLock. It then calls show, which takes the lock again, so show must stay outside
     * the withLock block.
     */
    init {
        // Smart-casts service for the rest of the block; this throws ClassCastException if the
        // implementation is not a Context.
        service as Context
        // Themes both the application and the service context before any notification resources
        // are read.
        Theme.apply(app)
        Theme.apply(service)
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        service.registerReceiver(this, screenFilter)

        runOnMainDispatcher {
            // Apply actions and initial Live Update content, then go foreground
            buildLock.withLock {
                applyActionsLocked(builder)
                if (DataStore.liveUpdateEnabled) {
                    val showCapsule = DataStore.liveUpdateShowCapsule
                    val info = buildLiveUpdateInfo(lastStats)
                    val phase = LiveUpdateFormatter
                    val tmpl = phase.templates
                    // An empty collapsed-template result falls back to currentTitle.
                    val collapse = phase.format(tmpl.collapsed, info).ifEmpty { currentTitle }
                    applyFormattedLiveUpdate(builder, info, tmpl, showCapsule, collapse, currentTitle)
                }
            }
            show()
        }
    }

    /**
     * Read on every render, so a change to this setting takes effect with the next sample.
     */
    private val showDirectSpeed get() = DataStore.showDirectSpeed

    /**
     * Returns a fresh builder with branding but no actions or content text; callers add actions
     * through applyActionsLocked. setOnlyAlertOnce keeps repeated notify calls from alerting
     * again. FOREGROUND_SERVICE_IMMEDIATE asks the platform to show the notification without its
     * foreground-service delay.
     */
    private fun createBaseBuilder(title: String): NotificationCompat.Builder {
        service as Context
        val builder = NotificationCompat.Builder(service, channelId).setWhen(0)
            .setTicker(service.getString(R.string.forward_success))
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setContentIntent(SagerNet.configureIntent(service))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(if (isVisible) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        applyNotificationBranding(builder)
        return builder
    }

    // ─── 图标与配色 ───

    private fun resolveActiveAppIcon(context: Context): AppIcon {
        // 1. 用户手动选择的图标是最高优先级
        DataStore.selectedAppIcon?.let { saved ->
            AppIcon.fromName(saved)?.let { return it }
        }
        // 2. 否则使用当前生效的图标
        return AppIconManager.current(context)
    }

    /**
     * Only the NEKOBOX_PLUS icon depends on the dark-mode result; every other icon uses its fixed
     * accentColor.
     */
    private fun resolveNotificationAccentColor(context: Context): Int {
        val icon = resolveActiveAppIcon(context)
        // NekoBox+ 强调色跟随浅/深色：浅色 #2563EB，深色 #3B82F6。
        return if (icon == AppIcon.NEKOBOX_PLUS) {
            val darkMode = resolveLiveUpdateDarkMode(context)
            Color.parseColor(if (darkMode) "#3B82F6" else "#2563EB")
        } else {
            icon.accentColor
        }
    }

    /**
     * Called for each base builder and again on every Live Update render, so an icon or theme
     * change appears without restarting. The cast picks the Bitmap overload of setLargeIcon, which
     * a bare null would make ambiguous.
     */
    internal fun applyNotificationBranding(builder: NotificationCompat.Builder) {
        builder.setSmallIcon(resolveSmallIconRes(service as Context))
        builder.setColor(resolveNotificationAccentColor(service))
        builder.setLargeIcon(null as Bitmap?)
    }

    /**
     * The active icon's tile resource becomes the status bar glyph.
     */
    private fun resolveSmallIconRes(context: Context): Int {
        return resolveActiveAppIcon(context).tileIconRes
    }

    // ─── Live Update 通知 ───

    private fun buildLiveUpdateInfo(data: SpeedDisplayData): LiveUpdateFormatter.LiveUpdateInfo {
        // Prefers the profile of the running proxy. If the service has none yet, it looks up
        // DataStore.selectedProxy in the database. The speed passed on already includes any
        // toolbox rate.
        val profileId = service.data.proxy?.profile?.id
            ?: DataStore.selectedProxy
        val profile = service.data.proxy?.profile
            ?: SagerDatabase.proxyDao.getById(profileId)
        return LiveUpdateFormatter.buildInfo(
            service as Context,
            profile,
            withToolboxSpeed(data),
            connectStartTime,
            currentEgressIp,
            currentEgressCountry,
            currentEgressCountryCode
        )
    }

    /**
     * Picks the image placed into the focus pics bundle. NEKOBOX_PLUS follows dark mode; every
     * other icon uses its islandIconRes.
     */
    private fun resolveLiveUpdateIconRes(context: Context): Int {
        val icon = resolveActiveAppIcon(context)
        return when (icon) {
            // NekoBox+ 按深/浅色选择胶囊图标
            AppIcon.NEKOBOX_PLUS -> {
                if (resolveLiveUpdateDarkMode(context)) R.drawable.ic_live_update_dark
                else R.drawable.ic_live_update_light
            }
            else -> icon.islandIconRes
        }
    }

    /**
     * Icons with a fixed style force the result. Otherwise it reads the system-wide configuration
     * first and uses the context's configuration only if that throws. For example, uiMode 0x21
     * masked with UI_MODE_NIGHT_MASK (0x30) gives 0x20, which equals UI_MODE_NIGHT_YES, so dark.
     */
    private fun resolveLiveUpdateDarkMode(context: Context): Boolean {
        // 浅色图标强制浅色，深色图标强制深色，其余跟随系统。
        return when (resolveActiveAppIcon(context)) {
            AppIcon.LIGHT_MODE, AppIcon.CAT_LIGHT -> false
            AppIcon.DARK_MODE, AppIcon.CAT_DARK, AppIcon.PHANTOM_CAT, AppIcon.TEXT -> true
            else -> {
                val systemNightMask = Configuration.UI_MODE_NIGHT_MASK
                val systemNightYes = Configuration.UI_MODE_NIGHT_YES
                val uiMode = runCatching {
                    Resources.getSystem().configuration.uiMode
                }.getOrElse {
                    context.resources.configuration.uiMode
                }
                (uiMode and systemNightMask) == systemNightYes
            }
        }
    }

    /**
     * Runs on the main thread. Only the configuration branch launches a coroutine, because
     * refreshLiveUpdate suspends.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> {
                listenPostSpeed = true
                // Screen on resumes widget feeding. It probes egress only when Live Update
                // templates need egress data and the IP or country is still missing; the return
                // below leaves onReceive entirely.
                if (DataStore.liveUpdateEnabled &&
                    LiveUpdateFormatter.requiresEgressProbe(LiveUpdateFormatter.templates)
                ) {
                    // 已有出口信息时无需重新探测
                    if (!currentEgressIp.isNullOrEmpty() && !currentEgressCountry.isNullOrEmpty()) return
                    probeEgress()
                }
            }
            // Screen off stops widget samples and toolbox re-rendering, but notification posts
            // from postNotificationSpeedUpdate continue.
            Intent.ACTION_SCREEN_OFF -> listenPostSpeed = false
            // A configuration change such as switching night mode themes the app and the service
            // again and redraws the notification, so the icon, accent color and capsule image are
            // chosen again.
            Intent.ACTION_CONFIGURATION_CHANGED -> runOnMainDispatcher(ServiceNotificationOnReceive(this))
        }
    }

    /**
     * Does nothing unless Live Update is on. It re-renders the last sample so template text
     * reflects the new state, and every transition to Connected starts an egress probe.
     */
    suspend fun postStateUpdate(state: BaseService.State) {
        if (state == BaseService.State.Suspended || service.data.isSmartStopped) return
        if (!DataStore.liveUpdateEnabled) return
        val s = lastStats
        postNotificationSpeedUpdate(s)
        // 进入 Connected 后探测出口信息
        if (state == BaseService.State.Connected) {
            probeEgress()
        }
    }

    /**
     * Each call bumps the generation and cancels the running probe, so only the newest probe can
     * apply a result. The generation is checked again after the delay and after the query, because
     * refresh, destroy and detachWithoutCancel bump it while a query may still be running.
     */
    private fun probeEgress(
        force: Boolean = false,
        delayMillis: Long = 0L,
        strictNetwork: Boolean = true
    ) {
        if (!DataStore.liveUpdateEnabled) return
        if (service.data.state == BaseService.State.Suspended ||
            service.data.isSmartStopped) return
        // 模板不含出口信息占位符时无需探测
        if (!LiveUpdateFormatter.requiresEgressProbe(LiveUpdateFormatter.templates)) return
        val generation = egressProbeGeneration.incrementAndGet()
        egressProbeJob?.cancel()
        egressProbeJob = runOnDefaultDispatcher {
            try {
                // A positive delay, as refresh uses with 350 ms, also turns on forceRefresh and
                // forceRealEgress in the query below.
                if (delayMillis > 0) delay(delayMillis)
                if (egressProbeGeneration.get() != generation) {
                    Logs.d("LiveUpdate egress: probe generation changed")
                    return@runOnDefaultDispatcher
                }
                // A null result ends the probe quietly; the run block returns from the whole
                // coroutine.
                val result = LandingIpManager.queryTrustedEgress(
                    this@ServiceNotification,
                    forceRefresh = force || delayMillis > 0,
                    forceRealEgress = delayMillis > 0,
                    strictNetwork = strictNetwork
                ) { message ->
                    Logs.d("LiveUpdate egress: $message")
                } ?: run {
                    Logs.d("LiveUpdate egress: no trusted egress result")
                    return@runOnDefaultDispatcher
                }
                val ip = result.ip
                // 只接受公网 IP
                if (!IpRiskParser.looksLikePublicIp(ip)) {
                    Logs.d("LiveUpdate egress: returned non-public IP $ip, skipped")
                    return@runOnDefaultDispatcher
                }
                // A blank country name falls back to the country code before it is canonicalised.
                val countryName = IpRiskParser.canonicalCountryName(
                    result.countryName.ifBlank { result.countryCode }
                )
                val countryCode = IpRiskParser.normalizeCountryCode(
                    result.countryCode
                )
                Logs.d("LiveUpdate egress: $ip $countryName ($countryCode)")
                if (egressProbeGeneration.get() != generation) {
                    Logs.d("LiveUpdate egress: result generation changed")
                    return@runOnDefaultDispatcher
                }
                // Unless the probe was forced, a result is dropped when LandingIpManager reports
                // its cache stale.
                if (!force && LandingIpManager.isCacheStale()) {
                    Logs.d("LiveUpdate egress: node/config changed while probing, result discarded")
                    return@runOnDefaultDispatcher
                }
                // Passes the currently selected profile id so applyExternalEgressUpdate can reject
                // the result if the active profile no longer matches.
                applyExternalEgressUpdate(ip, countryName, DataStore.selectedProxy, countryCode)
            } catch (t: Throwable) {
                Logs.d("Egress probe failed: ${t.message}")
            }
        }
    }
    
    /**
     * Applies updates only while Connected with Live Update on. A positive profileId must match
     * the running profile, the effective id from LiveUpdateFormatter, or the selected proxy; the
     * default -1 skips that check. Each field changes only when its cleaned value is non-empty and
     * different, so blank input never erases a known value.
     */
    suspend fun applyExternalEgressUpdate(
        ip: String?,
        countryName: String?,
        profileId: Long = -1L,
        countryCode: String? = null
    ) {
        if (!DataStore.liveUpdateEnabled) return
        if (service.data.state != BaseService.State.Connected) return
        if (profileId > 0L) {
            val activeProfile = service.data.proxy?.profile ?: runCatching {
                SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
            }.getOrNull()
            val activeProfileId = LiveUpdateFormatter.resolveEffectiveProfileId(
                activeProfile,
                DataStore.selectedProxy
            )
            if (profileId != (activeProfile?.id ?: -1L) &&
                profileId != activeProfileId &&
                profileId != DataStore.selectedProxy
            ) {
                return
            }
        }
        var changed = false
        val cleanIp = ip?.trim().orEmpty()
        if (cleanIp.isNotEmpty() && cleanIp != currentEgressIp) {
            currentEgressIp = cleanIp
            changed = true
        }
        val cleanCountry = countryName?.let { LiveUpdateFormatter.cleanCountryName(it) }
        if (!cleanCountry.isNullOrEmpty() && cleanCountry != currentEgressCountry) {
            currentEgressCountry = cleanCountry
            changed = true
        }
        // A change in the country code alone also reposts. For example, the same IP and name with
        // the code going from empty to a value.
        val cleanCountryCode = IpRiskParser.normalizeCountryCode(countryCode)
        val countryCodeChanged = cleanCountryCode.isNotEmpty() && cleanCountryCode != currentEgressCountryCode
        if (countryCodeChanged) {
            currentEgressCountryCode = cleanCountryCode
        }
        // Reposts the last sample only when something changed, which avoids a notify for every
        // repeated identical result.
        if (countryCodeChanged || changed) {
            postNotificationSpeedUpdate(lastStats)
        }
    }

    /**
     * Takes the lock and reapplies the action buttons to the current builder.
     */
    internal suspend fun updateActions() {
        useBuilder {
            applyActionsLocked(it)
        }
    }
    
    /**
     * Rebuilds the action buttons in the order given by notificationActions. Previous and next
     * appear only when ProfileOrder.canCycle allows cycling from the active profile, so a
     * selection of [stop, previous, next] can show only stop. Each action uses its own request
     * code.
     */
    private fun applyActionsLocked(builder: NotificationCompat.Builder) {
        service as Context
        val selectedActions = notificationActions()
        val activeProfileId = service.data.proxy?.profile?.id ?: DataStore.selectedProxy
        val canSwitchProfiles = (selectedActions.contains(ACTION_PREVIOUS) || selectedActions.contains(ACTION_NEXT)) &&
            ProfileOrder.canCycle(activeProfileId)
        // mActions is the builder's own action list. Clearing it first keeps repeated calls from
        // stacking duplicate buttons.
        builder.mActions.clear()
        for (action in selectedActions) {
            when (action) {
                // The stop broadcast is limited to this package by broadcastAction's setPackage.
                ACTION_STOP -> builder.addAction(
                    broadcastAction(
                        R.drawable.ic_notification_stop,
                        service.getText(R.string.stop),
                        "io.nekohasekai.sagernet.CLOSE",
                        1
                    )
                )
                ACTION_PREVIOUS -> if (canSwitchProfiles) {
                    builder.addAction(
                        broadcastAction(
                            R.drawable.ic_notification_previous,
                            service.getText(R.string.notification_previous),
                            "io.nekohasekai.sagernet.SWITCH_PREVIOUS",
                            2
                        )
                    )
                }
                ACTION_NEXT -> if (canSwitchProfiles) {
                    builder.addAction(
                        broadcastAction(
                            R.drawable.ic_notification_next,
                            service.getText(R.string.notification_next),
                            "io.nekohasekai.sagernet.SWITCH_NEXT",
                            3
                        )
                    )
                }
                // Opens SwitchActivity instead of sending a broadcast. NEW_TASK is set because the
                // activity is started from a service context.
                ACTION_SWITCH -> builder.addAction(
                    NotificationCompat.Action.Builder(
                        IconCompat.createWithResource(
                            null, "",
                            R.drawable.ic_notification_switch
                        ), service.getText(R.string.notification_switch),
                        PendingIntent.getActivity(
                            service,
                            4,
                            Intent(service, SwitchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            flags
                        )
                    ).build()
                )
                ACTION_RESET -> builder.addAction(
                    broadcastAction(
                        R.drawable.ic_notification_reset,
                        service.getText(R.string.reset_connections),
                        "com.ownbox.app.RESET_UPSTREAM_CONNECTIONS",
                        5
                    )
                )
            }
        }
    }

    /**
     * Wraps a broadcast that is limited to this app's package in an action.
     * setShowsUserInterface(false) tells the system that tapping it opens no UI.
     */
    private fun broadcastAction(
        icon: Int,
        label: CharSequence,
        action: String,
        requestCode: Int,
    ): NotificationCompat.Action {
        service as Context
        return NotificationCompat.Action.Builder(
            icon,
            label,
            PendingIntent.getBroadcast(
                service,
                requestCode,
                Intent(action).setPackage(service.packageName),
                flags
            ),
        ).setShowsUserInterface(false).build()
    }

    /**
     * Promotes the service to the foreground with the current builder. API 34 and above need the
     * explicit special-use service type. A failure is shown as a long toast instead of being
     * thrown.
     */
    private suspend fun show() {
        useBuilder {
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    (service as Service).startForeground(
                        notificationId,
                        it.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    (service as Service).startForeground(notificationId, it.build())
                }
            } catch (e: Exception) {
                Toast.makeText(SagerNet.application, "startForeground: $e", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reposts the current builder state under the lock.
     */
    internal suspend fun update() {
        service as Context
        useBuilder {
            NotificationManagerCompat.from(service).notify(notificationId, it.build())
        }
    }

    /**
     * Runs func with the shared builder under buildLock, so it must not be called while the lock
     * is already held.
     */
    internal suspend fun useBuilder(func: (NotificationCompat.Builder) -> Unit) {
        buildLock.withLock {
            func(builder)
        }
    }

    /**
     * An extra rate reported by a separate request, added to either the proxy or the direct rates
     * while it lasts. requestId lets only the matching request clear it.
     */
    data class ToolboxSpeed(
        val requestId: String,
        val direct: Boolean,
        val tx: Long,
        val rx: Long,
    )

    /**
     * Both fields are read and written under buildLock by updateToolboxSpeed, clearToolboxSpeed
     * and the render path.
     */
    internal var toolboxSpeed: ToolboxSpeed? = null
    private var toolboxSpeedExpiry: Job? = null

    /**
     * Adds the toolbox rate to one side only. For example, direct tx 100 plus toolbox tx 50 gives
     * 150 while the proxy rates stay unchanged. The input is returned as is when no toolbox speed
     * is set or speedInterval is 0 or less.
     */
    private fun withToolboxSpeed(data: SpeedDisplayData): SpeedDisplayData {
        val speed = toolboxSpeed ?: return data
        if (DataStore.speedInterval <= 0) return data
        return if (speed.direct) {
            data.copy(
                txRateDirect = data.txRateDirect + speed.tx,
                rxRateDirect = data.rxRateDirect + speed.rx,
            )
        } else {
            data.copy(
                txRateProxy = data.txRateProxy + speed.tx,
                rxRateProxy = data.rxRateProxy + speed.rx,
            )
        }
    }

    /**
     * Toolbox speed and widget updates render only while this instance is still the service's
     * current notification and the service is connected and not smart-stopped.
     */
    private fun canRenderToolboxSpeed(): Boolean {
        return service.data.notification == this &&
            service.data.state == BaseService.State.Connected &&
            !service.data.isSmartStopped
    }

    /**
     * Feeds widgets first, then fills either Live Update or standard content and posts. The
     * builder is rebuilt only when the collapsed text or capsule flag differs from the last
     * render; a fresh builder has no style or extras left over from the previous mode. Otherwise
     * the existing builder is updated in place.
     */
    private fun renderSpeedLocked(data: SpeedDisplayData) {
        service as Context
        if (OwnBoxWidgetHelper.hasSpeedWidgets && canRenderToolboxSpeed() && listenPostSpeed) {
            val profileId = service.data.proxy?.profile?.id
            if (profileId != null) {
                // The widget loop starts once and keeps reading until destroy closes
                // widgetSamples.
                if (widgetJob == null) {
                    widgetJob = runOnDefaultDispatcher {
                        for ((widgetProfileId, widgetData) in widgetSamples) {
                            runCatching {
                                OwnBoxWidgetHelper.updateSpeed(
                                    this@ServiceNotification,
                                    widgetProfileId,
                                    widgetData
                                )
                            }
                            // 小组件最多每秒刷新一次
                            delay(1000L)
                        }
                    }
                }
                // copy() queues a separate object from data; trySend never suspends on a conflated
                // channel.
                widgetSamples.trySend(profileId to withToolboxSpeed(data).copy())
            }
        }
        val showAsLiveUpdate = DataStore.liveUpdateEnabled
        val showCapsule = DataStore.liveUpdateShowCapsule
        if (showAsLiveUpdate) {
            val info = buildLiveUpdateInfo(data)
            val phase = LiveUpdateFormatter
            val tmpl = phase.templates
            val collapse = phase.format(tmpl.collapsed, info).ifEmpty { currentTitle }
            val target = if (collapse == lastCollapsedText &&
                lastShowCapsule == showCapsule) builder else rebuildBuilderLocked(currentTitle)
            applyFormattedLiveUpdate(target, info, tmpl, showCapsule, collapse, currentTitle)
        } else {
            // Standard content includes the toolbox rate as well.
            applyStandardSpeedContent(builder, withToolboxSpeed(data))
        }
        NotificationManagerCompat.from(service).notify(notificationId, builder.build())
    }

    private fun applyFormattedLiveUpdate(
        targetBuilder: NotificationCompat.Builder,
        info: LiveUpdateFormatter.LiveUpdateInfo,
        templates: LiveUpdateFormatter.Templates,
        showCapsule: Boolean,
        collapsedText: String,
        copyrightText: String
    ) {
        val phase = LiveUpdateFormatter
        val text1 = phase.format(templates.title, info).ifEmpty { copyrightText }
        val text2 = phase.format(templates.content, info)
        val text3 = phase.format(templates.subText, info)

        targetBuilder.setContentTitle(collapsedText)
        targetBuilder.setContentText(text2.ifEmpty { null })
        targetBuilder.setSubText(text3.ifEmpty { null })

        targetBuilder.setStyle(
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(text1)
                .bigText(text2.ifEmpty { text1 })
                .setSummaryText(text3.ifEmpty { null })
        )

        applyLiveUpdateProperties(
            targetBuilder,
            showCapsule,
            collapsedText,
            text1,
            text2,
            text3
        )

        lastCollapsedText = collapsedText
        lastShowCapsule = showCapsule
    }

    // 设置或清除胶囊 / HyperOS focus 相关的 extras。
    private fun applyLiveUpdateProperties(
        targetBuilder: NotificationCompat.Builder,
        showCapsule: Boolean,
        collapsedText: String,
        focusTitle: String,
        focusContent: String,
        focusSubTitle: String
    ) {
        // Ongoing state and branding are reapplied on every render, because a reused builder must
        // still show the current icon and color.
        targetBuilder.setOngoing(true)
        applyNotificationBranding(targetBuilder)
        // This is the builder's own bundle, so the puts and removes below reach the built
        // notification.
        val extras = targetBuilder.extras
        if (showCapsule) {
            targetBuilder.setCategory(NotificationCompat.CATEGORY_STATUS)
            targetBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
            // 通过反射调用，旧版本库中不存在该方法时静默忽略
            @Suppress("PrivateApi")
            try {
                // Reflection lets this run against library versions without the method. Failure is
                // ignored, and the raw extra below is set either way.
                NotificationCompat.Builder::class.java
                    .getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType)
                    .invoke(targetBuilder, true)
            } catch (e: Throwable) {
                // 方法不存在或调用失败 — 静默降级
            }
            extras.putBoolean("android.requestPromotedOngoing", true)
            // 状态栏胶囊显示的短文案
            extras.putCharSequence("android.shortCriticalText", collapsedText)
            extras.putString("capsule_text", collapsedText)
            val iconRes = resolveLiveUpdateIconRes(service as Context)
            try {
                // The same baseInfo object goes both at top level and under param_v2. The big
                // island is left empty, and the small island only names the picture key that is
                // filled in the pics bundle below.
                val picInfo = JSONObject().apply {
                    put("type", 1)
                    put("pic", "miui.focus.pic_app")
                }
                val baseInfo = JSONObject().apply {
                    put("title", collapsedText)
                    put("content", focusContent)
                    if (focusSubTitle.isNotEmpty()) put("subTitle", focusSubTitle)
                }
                val param = JSONObject().apply {
                    put("type", 1)
                    put("baseInfo", baseInfo)
                    put("param_v2", JSONObject().apply {
                        put("baseInfo", baseInfo)
                        put("smallIsland", JSONObject().apply { put("picInfo", picInfo) })
                        put("bigIsland", JSONObject())
                    })
                }
                extras.putString("miui.focus.param", param.toString())
            } catch (_: Throwable) {
                // focus param 构造失败 — 静默忽略
            }
            // Icon.createWithResource exists only from API 23 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val pics = Bundle()
                    pics.putParcelable(
                        "miui.focus.pic_app",
                        Icon.createWithResource(service as Context, iconRes)
                    )
                    extras.putBundle("miui.focus.pics", pics)
                } catch (_: Throwable) {
                    // focus pics 设值失败 — 静默忽略
                }
            }
        } else {
            // 非胶囊态：关闭晋升请求并清除胶囊与 focus 相关 extras。
            targetBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Priority is LOW in both branches; only the category and the extras differ.
            targetBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
            @Suppress("PrivateApi")
            try {
                NotificationCompat.Builder::class.java
                    .getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType)
                    .invoke(targetBuilder, false)
            } catch (e: Throwable) {
                // 方法不存在或调用失败 — 静默降级
            }
            extras.putBoolean("android.requestPromotedOngoing", false)
            extras.remove("capsule_text")
            extras.remove("android.shortCriticalText")
            extras.remove("miui.focus.param")
            extras.remove("miui.focus.pics")
            // 写入 type=0 的 focus param，显式关闭焦点样式
            try {
                val param = JSONObject()
                param.put("type", 0)
                extras.putString("miui.focus.param", param.toString())
            } catch (_: Throwable) {
                // 静默忽略
            }
        }
    }
    /**
     * With direct speed on, the content and big text show both proxy and direct rates and the
     * subtext shows totals. Otherwise the content holds only the proxy rates, and the style is
     * cleared so no stale big text from the other mode remains.
     */
    private fun applyStandardSpeedContent(
        targetBuilder: NotificationCompat.Builder,
        data: SpeedDisplayData
    ) {
        service as Context
        if (showDirectSpeed) {
            val txProxy = service.getString(R.string.speed, Formatter.formatFileSize(service, data.txRateProxy))
            val rxProxy = service.getString(R.string.speed, Formatter.formatFileSize(service, data.rxRateProxy))
            val txDirect = service.getString(R.string.speed, Formatter.formatFileSize(service, data.txRateDirect))
            val rxDirect = service.getString(R.string.speed, Formatter.formatFileSize(service, data.rxRateDirect))

            val summary = service.getString(
                R.string.speed_detail,
                txProxy,
                rxProxy,
                txDirect,
                rxDirect
            )
            targetBuilder.setStyle(
                NotificationCompat.BigTextStyle().bigText(summary)
            )
            targetBuilder.setContentText(summary)
            targetBuilder.setSubText(
                service.getString(
                    R.string.traffic,
                    Formatter.formatFileSize(service, data.txTotal),
                    Formatter.formatFileSize(service, data.rxTotal)
                )
            )
        } else {
            // Cumulative totals go to the subtext, while the per-second proxy rates go to the
            // content line.
            val txTotal = Formatter.formatFileSize(service, data.txTotal)
            val rxTotal = Formatter.formatFileSize(service, data.rxTotal)
            val summary = service.getString(
                R.string.traffic,
                service.getString(R.string.speed, Formatter.formatFileSize(service, data.txRateProxy)),
                service.getString(R.string.speed, Formatter.formatFileSize(service, data.rxRateProxy))
            )
            targetBuilder.setStyle(null)
            targetBuilder.setContentText(summary)
            targetBuilder.setSubText(
                service.getString(
                    R.string.traffic,
                    txTotal,
                    rxTotal
                )
            )
        }
    }

    /**
     * Replaces the shared builder with a fresh one carrying current branding and actions; the
     * caller must set content again. Call only with buildLock held.
     */
    private fun rebuildBuilderLocked(newTitle: String): NotificationCompat.Builder {
        val rebuilt = createBaseBuilder(newTitle)
        applyActionsLocked(rebuilt)
        builder = rebuilt
        return builder
    }

    /**
     * Ignored when speedInterval is 0 or less or rendering is not allowed. Each call replaces any
     * earlier toolbox speed and restarts its expiry, which clears it after speedInterval
     * milliseconds unless a newer request replaced it first, since clearToolboxSpeed compares
     * requestIds.
     */
    internal suspend fun updateToolboxSpeed(requestId: String, direct: Boolean, tx: Long, rx: Long) {
        buildLock.withLock {
            val duration = DataStore.speedInterval
            if (duration <= 0 || !canRenderToolboxSpeed()) return
            val speed = ToolboxSpeed(requestId, direct, tx, rx)
            toolboxSpeed = speed
            toolboxSpeedExpiry?.cancel()
            toolboxSpeedExpiry = runOnDefaultDispatcher {
                delay(duration.toLong())
                // Runs in its own coroutine, so it simply waits for the lock if the lock is still
                // held.
                clearToolboxSpeed(speed.requestId)
            }
            if (listenPostSpeed) renderSpeedLocked(lastStats)
        }
    }

    internal suspend fun clearToolboxSpeed(requestId: String?) {
        buildLock.withLock {
            // A requestId different from the current one leaves that speed in place. null clears
            // only when no speed is set.
            if (toolboxSpeed?.requestId == requestId) clearToolboxSpeedLocked()
        }
    }

    internal fun clearToolboxSpeedLocked() {
        toolboxSpeed = null
        toolboxSpeedExpiry?.cancel()
        toolboxSpeedExpiry = null
        // Redraws from lastStats so the added rate disappears at once instead of at the next
        // sample.
        if (canRenderToolboxSpeed() && listenPostSpeed) renderSpeedLocked(lastStats)
    }

    /**
     * Main entry point for speed samples. The sample is stored as lastStats before rendering so
     * later re-renders reuse it. It is skipped while suspended or smart-stopped, which leaves the
     * suspended text untouched.
     */
    suspend fun postNotificationSpeedUpdate(stats: SpeedDisplayData) {
        if (service.data.state == BaseService.State.Suspended) return
        if (service.data.isSmartStopped) return
        buildLock.withLock {
            lastStats = stats
            renderSpeedLocked(stats)
        }
    }

    /**
     * With Live Update on, a title change goes through refresh, which also clears egress data and
     * starts a new probe. Otherwise only the title of the existing builder is replaced.
     */
    suspend fun postNotificationTitle(newTitle: String) {
        if (DataStore.liveUpdateEnabled) {
            refresh(newTitle)
            return
        }
        currentTitle = newTitle
        service as Context
        buildLock.withLock {
            builder.setContentTitle(newTitle)
            NotificationManagerCompat.from(service).notify(notificationId, builder.build())
        }
    }

    /**
     * Replaces content and actions with resume and stop buttons, strips the capsule extras, and
     * then posts through update once the lock is released. Clearing listenPostSpeed first stops
     * widget feeding.
     */
    suspend fun postSuspendedState(reason: String) {
        listenPostSpeed = false
        service as Context
        val text = if (reason.isNotBlank()) {
            service.getString(R.string.service_suspended_detail, reason)
        } else {
            service.getString(R.string.service_suspended)
        }
        useBuilder(ServiceNotificationLambda8(service, text, this, 0))
        update()
    }

    /**
     * 停止前台、取消通知并注销广播接收器。
     * 需要保留通知时改用 [detachWithoutCancel]。
     */
    @Suppress("DEPRECATION")
    fun destroy() {
        // Closing the channel ends the widget loop's for; the job is cancelled as well.
        widgetSamples.close()
        widgetJob?.cancel()
        listenPostSpeed = false
        // 进入销毁阶段，让 probe 任何延迟结果都不再 postUpdate
        egressProbeGeneration.incrementAndGet()
        egressProbeJob?.cancel()
        egressProbeJob = null
        // Safe cast. If service is not a Service, only the app-wide cancel below runs.
        val service = service as? Service
        if (service != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the deprecated
                // boolean form, hence the suppression.
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } else service.stopForeground(true)
            NotificationManagerCompat.from(service).cancel(notificationId)
        }
        SagerNet.notification.cancel(notificationId)
        try {
            (this.service as Context).unregisterReceiver(this)
        } catch (_: Throwable) {
            // receiver 未注册（已 detached / 重复 destroy） — 静默忽略
        }
    }

    /**
     * 停止速度监听与出口探测并注销广播接收器，但保留通知本身。
     */
    fun detachWithoutCancel() {
        widgetSamples.close()
        widgetJob?.cancel()
        listenPostSpeed = false
        // Bumping the generation makes any probe still running discard its result.
        egressProbeGeneration.incrementAndGet()
        egressProbeJob?.cancel()
        egressProbeJob = null
        try {
            (service as Context).unregisterReceiver(this)
        } catch (_: Throwable) {
            // 同 destroy：receiver 未注册时 unregister 抛异常 — 忽略
        }
    }

    /**
     * Actions are rebuilt because they depend on the active profile id. Priority is then lowered
     * and the notification reposted, followed by an unforced egress probe when Live Update is on.
     */
    suspend fun postConnected() {
        updateActions()
        useBuilder {
            it.setPriority(NotificationCompat.PRIORITY_LOW)
        }
        update()
        if (DataStore.liveUpdateEnabled) {
            probeEgress(force = false, delayMillis = 0L, strictNetwork = true)
        }
    }

    /**
     * An acquired wake lock raises the priority to HIGH, and a release returns it to LOW.
     */
    suspend fun postNotificationWakeLockStatus(acquired: Boolean) {
        updateActions()
        useBuilder {
            it.setPriority(if (acquired) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
        }
        update()
    }
    
    /**
     * Clears all egress and render state before rebuilding, so a new profile never shows the
     * previous IP. Resetting lastCollapsedText and lastShowCapsule makes the next speed render
     * rebuild as well. The generation bump makes any running probe discard its result; the new
     * probe is forced and delayed 350 ms.
     */
    suspend fun refresh(newTitle: String) {
        currentTitle = newTitle
        currentEgressIp = null
        currentEgressCountry = null
        currentEgressCountryCode = null
        lastCollapsedText = null
        lastShowCapsule = null
        egressProbeGeneration.incrementAndGet()
        LandingIpManager.clearCache()
        service as Context
        useBuilder {
            val target = rebuildBuilderLocked(newTitle)
            if (DataStore.liveUpdateEnabled) {
                val showCapsule = DataStore.liveUpdateShowCapsule
                val info = buildLiveUpdateInfo(lastStats)
                val phase = LiveUpdateFormatter
                val tmpl = phase.templates
                val collapse = phase.format(tmpl.collapsed, info).ifEmpty { newTitle }
                applyFormattedLiveUpdate(target, info, tmpl, showCapsule, collapse, newTitle)
            } else {
                target.setContentTitle(newTitle)
                target.setContentText(null)
                target.setSubText(null)
                target.setStyle(null)
            }
            NotificationManagerCompat.from(service).notify(notificationId, target.build())
        }
        if (DataStore.liveUpdateEnabled) {
            probeEgress(force = true, delayMillis = 350L, strictNetwork = true)
        }
    }

    /**
     * 重建 builder 使当前 Live Update 配置生效，并立即重新推送通知。
     */
    suspend fun refreshLiveUpdate() {
        // With the cached values nulled, the repost below also takes the rebuild path and applies
        // full Live Update content.
        lastCollapsedText = null
        lastShowCapsule = null
        buildLock.withLock {
            rebuildBuilderLocked(currentTitle)
        }
        // Called outside the lock because postNotificationSpeedUpdate takes it itself.
        postNotificationSpeedUpdate(lastStats)
    }

}
