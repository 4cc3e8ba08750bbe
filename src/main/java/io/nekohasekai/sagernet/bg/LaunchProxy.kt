/*
 * Starts a proxy instance. It kills leftover executables, initialises the instance, records its
 * profile as current, attaches a process pool and starts the processes. If the pool reports an
 * error, the error is logged and the runner stops with that message. Cancellation checks after
 * startup and after the handshake wait let a stop interrupt the launch.
 */
package io.nekohasekai.sagernet.bg

import android.os.SystemClock
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

suspend fun BaseService.Interface.launchProxy(
    proxy: ProxyInstance,
    profile: Ref.ObjectRef<ProxyEntity>,
    startedAt: Long,
) {
    Executable.killAll()
    preInit()
    proxy.init()
    DataStore.currentProfile = profile.element.id

    proxy.processes = GuardedProcessPool {
        Logs.w(it)
        stopRunner(false, it.readableMessage)
    }

    startProcesses()
    // Exits early if the launch was cancelled while the processes were starting.
    coroutineContext.ensureActive()
    // For AWG, log when the adapter is ready; then wait up to 12s for the handshake.
    val awgStage = proxy.profile.wgBean
    // startedAt is compared against elapsedRealtime, so it must come from that clock; the log then
    // shows the milliseconds since the launch began.
    if (awgStage?.isAwg() == true) {
        Logs.i("AWG lifecycle stage=adapter-ready elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
    }
    proxy.awaitAmneziaWGHandshake(12_000)
    coroutineContext.ensureActive()
}
