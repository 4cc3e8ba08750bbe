/*
 * The service core shared by ProxyService and VpnService: the service states, the state each
 * running service keeps (Data), the binder clients talk to (Binder) and the default behaviour of
 * both services (Interface). Start: onStartCommand builds a ProxyInstance for the selected
 * profile, shows the notification and launches it; stopRunner tears it down again. The running
 * service listens for the Action broadcasts the notification, the tile and SagerNet send.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Debug
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.bg.proto.TrafficLooper
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProfileOrder
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.TrafficStatsDb
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

object BaseService {

    /**
     * The service state; its ordinal crosses the binder. canStop: the user can stop it now;
     * started and connected: the engine runs and carries traffic. A suspended service has no
     * engine but can still be stopped or resumed.
     */
    enum class State(
        val canStop: Boolean = false,
        val started: Boolean = false,
        val connected: Boolean = false,
    ) {
        /**
         * getState sends these ordinals: Idle 0, Connecting 1, Connected 2, Stopping 3, Stopped 4,
         * Suspended 5. Reordering or inserting entries changes what clients decode.
         */
        Idle,
        /**
         * Connecting can already be stopped, but the engine is not yet counted as started.
         */
        Connecting(true),
        Connected(true, true, true),
        /**
         * Stopping has canStop false. reload, the stop branch of switchProfile and smartSuspend
         * therefore do nothing during a stop, and stopRunner returns early on it.
         */
        Stopping,
        Stopped,
        /**
         * Suspended keeps canStop true, so reload and stop still act on it. smartResume acts in no
         * other state.
         */
        Suspended(true),
    }

    /** What one running service keeps: its state, engine, notification and binder. */
    class Data(val service: Interface) {
        /**
         * Written by changeState on the main dispatcher and read from binder threads through
         * getState, hence volatile.
         */
        @Volatile
        var state = State.Stopped
        /**
         * Set by onStartCommand before the connecting job runs. stopRunner and detachService clear
         * it.
         */
        var proxy: ProxyInstance? = null
        var notification: ServiceNotification? = null
        /**
         * stopRunner cancels and joins this job before closing the engine. The job also clears the
         * field in its own finally.
         */
        var connectingJob: Job? = null
        var smartAutoStopController: SmartAutoStopController? = null

        /** True while smart auto-stop holds the service suspended. */
        val isSmartStopped get() = state == State.Suspended

        /**
         * One binder per Data. onBind hands it out only for Action.SERVICE intents.
         */
        val binder = Binder(this)

        /**
         * Keeps registration to once per running cycle, and lets stopRunner and detachService
         * unregister only what was registered.
         */
        var receiverRegistered = false

        /** The Action broadcasts the running service acts on. */
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Action.CLOSE -> service.stopRunner(false)
                    Action.RELOAD -> service.reload(false)
                    Action.RESTART -> service.reload(true)
                    // A missing extra gives -1, which switchProfile rejects with the other ids at
                    // or below 0.
                    Action.SWITCH_PROFILE -> service.switchProfile(intent.getLongExtra(Action.EXTRA_PROFILE_ID, -1L))
                    Action.SWITCH_NEXT -> service.switchRelative(1)
                    Action.SWITCH_PREVIOUS -> service.switchRelative(-1)
                    Action.REFRESH_NOTIFICATION -> runOnMainDispatcher { notification?.refreshLiveUpdate() }
                    Action.SMART_RESUME -> {
                        // The controller hears of the manual resume before smartResume, which does
                        // nothing unless the state is Suspended.
                        smartAutoStopController?.onManualOverride()
                        service.smartResume(true)
                    }
                    Action.REFRESH_SMART_AUTO_STOP -> {
                        // Switched on while running: the controller lateInit would have made.
                        if (smartAutoStopController == null && DataStore.smartAutoStop) {
                            smartAutoStopController = SmartAutoStopController(service)
                        }
                        // Runs for a controller that already existed as well as for one just made.
                        smartAutoStopController?.refreshConfig(true)
                    }
                    Action.RESET_UPSTREAM_CONNECTIONS -> runOnMainDispatcher { resetAllConnections(context) }
                }
            }
        }

        suspend fun changeState(s: State, msg: String? = null) {
            // An unchanged state without a message is not rebroadcast. Passing a message forces a
            // broadcast even for the same state, as with a Stopped carrying an error.
            if (state == s && msg == null) return
            state = s
            // Persisted before the callbacks run, so code reading DataStore sees the state no
            // later than bound clients do.
            DataStore.serviceState = s
            binder.broadcastStateChanged(s, msg)
            updateWidgetsQuietly()
        }
    }

    /**
     * The service side of ISagerNetService. Callbacks register with the connection id of their
     * client; broadcast runs a piece of work for each of them in turn.
     */
    class Binder(private var data: Data?) : ISagerNetService.Stub(), CoroutineScope, AutoCloseable {

        /**
         * Maps each callback to the lastIndex its client registered with. LinkedHashMap keeps
         * broadcast order equal to registration order. Every access locks the map itself, since
         * binder threads register and unregister while broadcasts run.
         */
        val callbackIdMap: MutableMap<ISagerNetServiceCallback, Int> = LinkedHashMap()
        /**
         * Serialises whole broadcasts, so two updates never reach one client interleaved.
         */
        private val broadcastLock = Mutex()

        /**
         * Work runs on the main thread, immediately when already there. close() cancels this Job
         * and with it every coroutine of the scope.
         */
        override val coroutineContext = Dispatchers.Main.immediate + Job()

        /**
         * Null until the engine is initialised and after close. The engine calls then return null
         * or false, or throw "not running".
         */
        private val box get() = data?.proxy?.takeIf { it.isInitialized }?.box

        suspend fun broadcast(work: (ISagerNetServiceCallback) -> Unit) {
            broadcastLock.withLock {
                // Copies the keys, so the lock is not held across remote calls and removal during
                // the loop cannot break iteration.
                val callbacks = synchronized(callbackIdMap) { callbackIdMap.keys.toList() }
                for (item in callbacks) {
                    try {
                        work(item)
                    } catch (e: RemoteException) {
                        // A RemoteException, which includes a dead client's DeadObjectException,
                        // drops that callback. Other exceptions are only logged, and the callback
                        // stays.
                        synchronized(callbackIdMap) { callbackIdMap.remove(item) }
                    } catch (e: Exception) {
                        Logs.w(e)
                    }
                }
            }
        }

        /**
         * After close has cleared data, clients read Idle (ordinal 0).
         */
        override fun getState() = (data?.state ?: State.Idle).ordinal
        override fun getProfileName(): String? = data?.proxy?.displayProfileName

        override fun registerCallback(callback: ISagerNetServiceCallback, lastIndex: Int) {
            synchronized(callbackIdMap) { callbackIdMap[callback] = lastIndex }
        }

        override fun unregisterCallback(callback: ISagerNetServiceCallback) {
            synchronized(callbackIdMap) { callbackIdMap.remove(callback) }
        }

        override fun resetTraffic(profileIds: LongArray) {
            for (id in profileIds) ProfileManager.updateTraffic(id, 0L, 0L)
        }

        /**
         * Tests the stored connection-test URL with a concurrency of 1.
         */
        override fun urlTest(): Int = urlTestCustomUrl(DataStore.connectionTestURL, 1)

        override fun urlTestCustomUrl(url: String, concurrency: Int): Int {
            // error() throws IllegalStateException, which the caller gets when nothing is running.
            val box = box ?: error("not running")
            return Libcore.urlTest(box, url, DataStore.connectionTestTimeout)
        }

        override fun urlTestActiveAmneziaWG(profileId: Long, url: String, timeoutMs: Int): Int {
            val box = box ?: error("not running")
            // Unlike urlTestCustomUrl, the timeout comes from the caller rather than from the
            // settings.
            return Libcore.urlTest(box, url, timeoutMs)
        }

        override fun postNotificationSpeed(stats: SpeedDisplayData) {
            // Blocks the binder thread until the notification has taken the sample.
            runBlocking { data?.notification?.postNotificationSpeedUpdate(stats) }
        }

        override fun getActiveStrategySnapshotJson(): String? =
            data?.proxy?.let { StrategySnapshotHelper.getOrCheckSnapshotJson(it, false) }

        override fun checkActiveStrategyNowJson(): String? =
            data?.proxy?.let { StrategySnapshotHelper.getOrCheckSnapshotJson(it, true) }

        override fun pinActiveStrategyMember(itemId: Long): String? =
            data?.let { StrategySnapshotHelper.pinMemberAndSnapshotJson(it, itemId) }

        override fun getActiveConnectionsJson(): String? = box?.connectionsJSON
        override fun closeActiveConnection(connectionId: String) = box?.closeConnection(connectionId) ?: false
        override fun closeAllActiveConnections() {
            box?.closeAllConnections()
        }

        override fun clearClosedConnections() {
            box?.clearClosedConnections()
        }

        override fun liveStats(sinceMs: Long, staleCutoffMs: Long): LiveStatsBatch =
            LiveStatsRecorder.batch(sinceMs, staleCutoffMs)

        /**
         * Debug.getPss reports kilobytes. For example, 51200 KB becomes 52428800 bytes.
         */
        override fun getServicePssBytes() = Debug.getPss() * 1024L
        override fun flushTrafficStats() = TrafficStatsRecorder.flushToDb(true)
        override fun getSessionTrafficStatsJson() = TrafficStatsRecorder.getSessionJson()
        override fun getPendingTrafficStatsJson() = TrafficStatsRecorder.getPendingJson()
        override fun clearSessionTrafficStats() = TrafficStatsRecorder.clearSession()
        override fun deleteProfileTrafficStats(profileId: Long) {
            // Clears the profile from the in-memory recorder first, then from the stored
            // statistics.
            TrafficStatsRecorder.removeProfile(profileId)
            TrafficStatsDb.deleteProfileStats(profileId)
        }

        override fun queryActiveDnsJson(requestJson: String): String? = box?.queryDnsJSON(requestJson)
        override fun runActiveNatTestJson(requestJson: String): String? = box?.runNatTestJSON(requestJson)
        override fun cancelActiveNatTest() {
            Libcore.cancelNatTest()
        }

        override fun startActiveToolboxSpeedTest(requestJson: String) = box?.startToolboxSpeedTestAsync(requestJson) ?: false
        override fun getActiveToolboxSpeedTestJson(): String? = box?.toolboxSpeedTestStateJSON
        override fun cancelActiveToolboxSpeedTest() {
            Libcore.cancelToolboxSpeedTest()
        }

        override fun probeActiveToolboxSpeedTestJson(requestJson: String): String? = box?.probeToolboxSpeedTestJSON(requestJson)
        override fun listActiveToolboxSpeedTestServersJson(requestJson: String): String? =
            box?.listToolboxSpeedTestServersJSON(requestJson)

        override fun getPendingToolboxTrafficJson() = TrafficStatsRecorder.getPendingToolboxJson()
        override fun traceActiveRouteJson(requestJson: String): String? = box?.traceRouteJSON(requestJson)
        override fun traceActiveDnsJson(requestJson: String): String? = box?.traceDNSJSON(requestJson)
        override fun listLocalRuleSetsJson(): String? = box?.let { Libcore.listLocalRuleSetsJSON(it) }
        override fun lookupRuleSetsJson(requestJson: String): String? = box?.let { Libcore.lookupRuleSetsJSON(it, requestJson) }

        /**
         * The node topology popup's live routes for [profileId]: the engine's connections that went
         * through the profile's outbound, counted by the hops they took (rows of profile ids), by
         * member for each balancer of [profileIds], and in total.
         */
        override fun getNodeTopologyConnectionsJson(profileId: Long, profileIds: LongArray): String? {
            val config = data?.proxy?.safeConfig ?: return null
            val tag = config.profileTagMap[profileId] ?: return null
            // A missing connections array counts as empty, giving no rows and a total of 0.
            val connections = JSONObject(box?.connectionsJSON ?: return null).optJSONArray("connections") ?: JSONArray()
            val routes = LinkedHashMap<List<Long>, Int>()
            for (i in 0 until connections.length()) {
                val chains = connections.getJSONObject(i).optJSONArray("chains") ?: continue
                val tags = (0 until chains.length()).map(chains::getString)
                // Only connections whose chain passes through this profile's outbound are counted.
                if (tag !in tags) continue
                // Each hop's own profile; a balancer's group is no hop.
                val ids = (tags - config.balancerTagMap.values.toSet()).map { config.trafficMap[it]?.firstOrNull()?.id ?: 0L }
                // Connections with identical hop lists share one row. For example, two connections
                // with chains [a, b], where a maps to 1 and b to 2, give the row [1, 2] with a
                // count of 2.
                routes[ids] = (routes[ids] ?: 0) + 1
            }
            val strategies = JSONObject()
            for (id in profileIds) {
                val members = config.balancerMemberMap[id] ?: continue
                // A member's count sums every row whose hops contain it. Requested ids that are
                // not balancers are skipped.
                strategies.put(id.toString(), JSONObject().put("members", JSONArray(members.map { member ->
                    JSONObject().put("id", member).put("count", routes.filterKeys { member in it }.values.sum())
                })))
            }
            return JSONObject()
                .put("rows", JSONArray(routes.map { (ids, count) -> JSONObject().put("ids", JSONArray(ids)).put("count", count) }))
                .put("strategies", strategies)
                .put("total", routes.values.sum())
                .put("hasTrafficData", true)
                .toString()
        }

        override fun probeNodeTopologyExitIp(profileId: Long): String? =
            data?.proxy?.safeConfig?.profileTagMap?.get(profileId)?.let { box?.probeTopologyExitIP(it) }

        /** The exit probe, or the popup's words for no answer: "inactive" while nothing runs, "unavailable" off the running config. */
        override fun probeNodeTopologyJson(profileId: Long, target: String): String {
            // The engine check comes first, so "inactive" takes precedence over "unavailable".
            val box = box ?: return "inactive"
            return data?.proxy?.safeConfig?.profileTagMap?.get(profileId)?.let { box.probeTopologyExitJSON(it, target) } ?: "unavailable"
        }

        override fun cancelToolboxRequest(requestId: String) = Libcore.cancelToolboxRequest(requestId)

        override fun updateToolboxSpeedNotification(requestId: String, post: Boolean, uploadRate: Long, downloadRate: Long) {
            // The notification call receives the negation of post.
            runBlocking { data?.notification?.updateToolboxSpeed(requestId, !post, uploadRate, downloadRate) }
        }

        override fun clearToolboxSpeedNotification(requestId: String) {
            runBlocking { data?.notification?.clearToolboxSpeed(requestId) }
        }

        override fun close() {
            // Clears the callbacks, cancels the scope and then drops Data, so later calls see no
            // service.
            synchronized(callbackIdMap) { callbackIdMap.clear() }
            cancel()
            data = null
        }
    }

    /**
     * The behaviour ProxyService and VpnService share. Java implementers forward to DefaultImpls
     * (Kotlin is compiled without JVM default methods), so only these members are declared.
     */
    interface Interface {
        val data: Data
        val tag: String
        var wakeLock: PowerManager.WakeLock?
        var upstreamInterfaceName: String?

        fun acquireWakeLock()
        fun createNotification(profileName: String): ServiceNotification

        /**
         * Binds with any other action get no binder.
         */
        fun onBind(intent: Intent): IBinder? = if (intent.action == Action.SERVICE) data.binder else null

        /** True when the running engine has a selector that can switch to [id] in place. */
        fun canReloadSelector(id: Long): Boolean {
            val config = data.proxy?.safeConfig ?: return false
            // A negative selectorGroupId means the running config has no selector. For example,
            // with -1 this returns false and reload falls back to a full restart.
            return config.selectorGroupId >= 0L && config.profileTagMap.containsKey(id)
        }

        fun reload(force: Boolean) {
            // Only Connecting, Connected and Suspended can be reloaded.
            if (!data.state.canStop) return
            if (!force && canReloadSelector(DataStore.selectedProxy)) {
                switchProfile(DataStore.selectedProxy)
            } else {
                // A forced reload, or a profile the selector can't reach, restarts the whole
                // engine.
                stopRunner(true)
            }
        }

        fun switchProfile(id: Long) {
            // Rejects 0 and the -1 that the receiver uses for a missing extra.
            if (id <= 0L) return
            // The selection is stored even when nothing switches, so the next start uses it.
            DataStore.selectedProxy = id
            val proxy = data.proxy
            if (proxy != null && canReloadSelector(id)) {
                runOnMainDispatcher {
                    // canReloadSelector has just confirmed the key, so getValue finds it.
                    val tag = proxy.config.profileTagMap.getValue(id)
                    // currentProfile, the title and the widgets change only when the engine
                    // accepted the switch.
                    if (proxy.box.selectOutbound(tag)) {
                        DataStore.currentProfile = id
                        val title = SagerDatabase.proxyDao.getById(id)?.let { ServiceNotification.genTitle(it) } ?: tag
                        refreshSelectorAndWidgets(proxy, id, this@Interface, title)
                    }
                }
            } else if (data.state.canStop) {
                // Without an in-place switch a running service restarts. An idle one only keeps
                // the new selection.
                stopRunner(true)
            }
        }

        /** Moves to the neighbouring profile of the running one in its group. */
        fun switchRelative(offset: Int) {
            // Falls back to the selected profile when no engine runs.
            val current = data.proxy?.profile?.id ?: DataStore.selectedProxy
            runOnDefaultDispatcher {
                // The lookup runs on the default dispatcher, and the switch goes back to the main
                // one. With no neighbour, nothing happens.
                val next = ProfileOrder.neighbour(current, offset) ?: return@runOnDefaultDispatcher
                runOnMainDispatcher { switchProfile(next.id) }
            }
        }

        fun smartSuspend(reason: String) {
            // Ignores a service that cannot be stopped or is already suspended.
            if (!data.state.canStop || data.state == State.Suspended) return
            // Implementers are services, so the cast to Context holds.
            val title = data.proxy?.displayProfileName ?: (this as Context).getString(R.string.app_name)
            runOnMainDispatcher { smartAutoStop(title, reason) }
        }

        fun smartResume(force: Boolean) {
            if (data.state != State.Suspended) return
            runOnMainDispatcher {
                data.notification?.destroy()
                data.notification = null
                // Passing through Stopped lets onStartCommand's state check accept the new start.
                data.changeState(State.Stopped)
                startRunner()
            }
        }

        fun persistStats() {
            // A failed flush is logged rather than thrown, so stopRunner carries on.
            runCatching { TrafficStatsRecorder.flushToDb(true) }.onFailure { Logs.w(it) }
        }

        /** The engine's cache file, dropped when the engine cannot open it. */
        fun deleteCorruptedCacheDb() {
            // The same directory SagerNet.onCreate gives the core as its working directory.
            val dir = (this as Context).getExternalFilesDir(null) ?: filesDir
            dir.resolve("cache.db").delete()
        }

        suspend fun preInit() {
            DataStore.baseService = this
        }

        suspend fun startProcesses() {
            // Requires onStartCommand to have set data.proxy. Otherwise !! throws.
            data.proxy!!.launch()
        }

        suspend fun lateInit() {
            val proxy = data.proxy ?: return
            // The looper gets a scope of its own, which is ended through looper.stop in
            // killProcesses or detachService.
            proxy.looper = TrafficLooper(data, CoroutineScope(Dispatchers.Default + Job())).apply { start() }
            LiveStatsRecorder.started(proxy.displayProfileName)
            TrafficStatsRecorder.onSessionStart()
            data.notification?.postConnected()
            // A restart keeps the old controller, so a new one is made only when none survived.
            if (DataStore.smartAutoStop && data.smartAutoStopController == null) {
                data.smartAutoStopController = SmartAutoStopController(this).apply { start() }
            }
        }

        suspend fun killProcesses() {
            data.proxy?.let { proxy ->
                proxy.looper?.stop()
                proxy.looper = null
                closeProxyQuietly(proxy)
            }
            wakeLock?.apply {
                release()
                wakeLock = null
            }
        }

        fun startRunner() {
            this as Context
            // Starts this same service again, which runs onStartCommand once the state is Stopped.
            ContextCompat.startForegroundService(this, Intent(this, javaClass))
        }

        fun stopRunner(restart: Boolean = false, msg: String? = null) {
            // A stop already in progress ignores repeat calls.
            if (data.state == State.Stopping) return
            this as Service
            data.notification?.destroy()
            data.notification = null
            // The bound service outlives a stop: the next session's lateInit makes a controller again.
            if (!restart) {
                runCatching { data.smartAutoStopController?.stop() }
                data.smartAutoStopController = null
            }
            runOnMainDispatcher {
                // Stopping goes first, so onStartCommand turns away new starts until the teardown
                // below is done.
                data.changeState(State.Stopping)
                // Waits for the launch coroutine to end before the engine is closed, so the two
                // cannot race.
                data.connectingJob?.cancelAndJoin()
                data.connectingJob = null
                killProcesses()
                data.proxy = null
                persistStats()
                LiveStatsRecorder.stopped(restart)
                if (data.receiverRegistered) {
                    runCatching { unregisterReceiver(data.receiver) }
                    data.receiverRegistered = false
                }
                // Stopped comes before the restart because onStartCommand only accepts Stopped or
                // Idle.
                data.changeState(State.Stopped, msg)
                if (restart) startRunner() else stopSelf()
            }
        }

        /** The service is going away without a stop (system kill, rebind): drop what it holds. */
        fun detachService() {
            // Cancelled without joining, since this path does not suspend.
            data.connectingJob?.cancel()
            data.proxy?.let { proxy ->
                proxy.looper?.stop()
                closeStaleProxy(proxy)
            }
            data.proxy = null
            data.notification?.destroy()
            data.notification = null
            if (data.receiverRegistered) {
                runCatching { (this as Context).unregisterReceiver(data.receiver) }
                data.receiverRegistered = false
            }
            // Clears the shared reference only if it still points here, so a newer service's
            // registration survives.
            if (DataStore.baseService === this) {
                DataStore.baseService = null
                DataStore.serviceState = State.Stopped
            }
        }

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val data = data
            // A start request while the service is connecting, running, stopping or suspended is
            // ignored. START_NOT_STICKY means the system does not recreate the service after a
            // kill.
            if (data.state != State.Stopped && data.state != State.Idle) return Service.START_NOT_STICKY
            this as Service
            DataStore.baseService = this
            // RECEIVER_NOT_EXPORTED limits delivery to this app, matching SagerNet.broadcast,
            // which sets the package.
            if (!data.receiverRegistered) {
                ContextCompat.registerReceiver(this, data.receiver, IntentFilter().apply {
                    addAction(Action.CLOSE)
                    addAction(Action.RELOAD)
                    addAction(Action.RESTART)
                    addAction(Action.SWITCH_PROFILE)
                    addAction(Action.SWITCH_NEXT)
                    addAction(Action.SWITCH_PREVIOUS)
                    addAction(Action.REFRESH_NOTIFICATION)
                    addAction(Action.SMART_RESUME)
                    addAction(Action.REFRESH_SMART_AUTO_STOP)
                    addAction(Action.RESET_UPSTREAM_CONNECTIONS)
                }, ContextCompat.RECEIVER_NOT_EXPORTED)
                data.receiverRegistered = true
            }
            val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
            if (profile == null) {
                // The notification made here is destroyed at once by stopRunner, which reports
                // profile_empty as the Stopped message.
                data.notification = createNotification(getString(R.string.app_name))
                stopRunner(false, getString(R.string.profile_empty))
                return Service.START_NOT_STICKY
            }
            val proxy = ProxyInstance(profile)
            proxy.displayProfileName = ServiceNotification.genTitle(profile)
            // The engine and notification are attached before the coroutine, so a stop arriving
            // meanwhile finds them.
            data.proxy = proxy
            data.notification = createNotification(proxy.displayProfileName)
            val startedAt = SystemClock.elapsedRealtime()
            data.connectingJob = runOnMainDispatcher {
                try {
                    data.changeState(State.Connecting)
                    launchProxy(proxy, Ref.ObjectRef<io.nekohasekai.sagernet.database.ProxyEntity>().apply { element = profile }, startedAt)
                    // Connected is reported only after launchProxy returns. lateInit then starts
                    // the looper, recorders and controller.
                    data.changeState(State.Connected)
                    lateInit()
                } catch (e: CancellationException) {
                    // Stopped while connecting; stopRunner finishes the job.
                } catch (e: Throwable) {
                    Logs.w(e)
                    // Any launch failure stops the service, with "service_failed: " followed by
                    // the error's message as the Stopped message.
                    stopRunner(false, "${getString(R.string.service_failed)}: ${e.readableMessage}")
                } finally {
                    // Cleared whether the launch succeeded, failed or was cancelled.
                    data.connectingJob = null
                }
            }
            return Service.START_NOT_STICKY
        }
    }
}
