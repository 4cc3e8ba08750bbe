/*
 * Watches the device's non-VPN networks and suspends or resumes the proxy service depending on
 * whether the current physical LAN matches the user's rules from DataStore. Each network callback
 * schedules a delayed evaluation, and each new schedule cancels the previous one, so a burst of
 * changes leads to one check. An evaluation takes a snapshot of Wi-Fi, Ethernet and USB addresses
 * and default gateways and passes it to SmartAutoStopMatcher. A match calls smartSuspend, and
 * losing the match or the physical network calls smartResume. A manual override recorded for one
 * network key blocks suspension until the network key changes or the match is lost. State shared
 * with the callback thread is guarded by lock.
 */
package io.nekohasekai.sagernet.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmartAutoStopController(private val service: BaseService.Interface) {

    /**
     * Main.immediate runs evaluations on the main thread, and SupervisorJob keeps one failed
     * coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Any()

    private val connectivity: ConnectivityManager
        get() = SagerNet.connectivity

    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds the single pending evaluation, which a new schedule replaces.
     */
    private var evaluateJob: Job? = null

    /**
     * When set, a rule match on overrideNetworkKey keeps the proxy running instead of suspending
     * it.
     */
    @Volatile
    private var smartStopOverride: Boolean = false

    @Volatile
    private var overrideNetworkKey: String = ""

    // Last evaluated network state, used to avoid repeating log lines for an unchanged network.
    private var lastEvaluatedSignature: String? = null

    /**
     * Exits early when the feature is off or no rules parse, so a disabled configuration never
     * suspends or resumes anything from here.
     */
    private suspend fun evaluateNow() {
        if (!DataStore.smartAutoStop) return
        val rules = SmartAutoStopMatcher.parseRules(DataStore.smartAutoStopNetworks)
        if (rules.isEmpty()) return

        val snapshot = collectPhysicalSnapshot()
        val currentNetworkKey = snapshot.networkKey
        val currentSignature =
            "${snapshot.hasPhysicalNetwork}|$currentNetworkKey|${snapshot.gatewayAddresses.joinToString(",")}"
        // The comparison and update happen together under lock, so two evaluations cannot both see
        // the same signature as new.
        val unchanged = synchronized(lock) {
            (currentSignature == lastEvaluatedSignature).also {
                if (!it) lastEvaluatedSignature = currentSignature
            }
        }

        // With no Wi-Fi, Ethernet or USB network there is nothing to trust, so any override is
        // dropped and a suspended service is resumed.
        if (!snapshot.hasPhysicalNetwork) {
            synchronized(lock) {
                if (smartStopOverride) {
                    smartStopOverride = false
                    overrideNetworkKey = ""
                }
            }
            if (service.data.state == BaseService.State.Suspended || service.data.isSmartStopped) {
                if (!unchanged) Logs.i("SmartAutoStop: no physical LAN/Wi-Fi active, resuming proxy")
                service.smartResume(false)
            }
            return
        }

        val result = SmartAutoStopMatcher.evaluate(rules, snapshot)

        val override: Boolean
        synchronized(lock) {
            // A manual override only applies to the network it was recorded on.
            if (smartStopOverride && currentNetworkKey != overrideNetworkKey) {
                smartStopOverride = false
                overrideNetworkKey = ""
            }
            override = smartStopOverride
        }

        // Suspension is only requested from Connecting or Connected, so a service that is already
        // suspended or stopped is left alone.
        if (result.isMatched) {
            if (!override) {
                val state = service.data.state
                if (state == BaseService.State.Connecting || state == BaseService.State.Connected) {
                    // Prefers the matched address, then the rule text, then an empty string as the
                    // label passed to smartSuspend.
                    val activeNetworkDisplay =
                        result.matchedAddress ?: result.matchedRule ?: ""
                    Logs.i(
                        "SmartAutoStop: matched rule '${result.matchedRule}' ($activeNetworkDisplay), suspending proxy",
                    )
                    service.smartSuspend(activeNetworkDisplay)
                }
            } else if (!unchanged) {
                Logs.i(
                    "SmartAutoStop: matched rule '${result.matchedRule}' (${result.matchedAddress}), kept active due to manual override",
                )
            }
        } else {
            // Leaving the matched network ends the override, so returning to it later suspends
            // again unless the user overrides anew. Unlike the other branches, this log line is
            // not deduplicated by the signature.
            synchronized(lock) {
                if (smartStopOverride) {
                    smartStopOverride = false
                    overrideNetworkKey = ""
                }
            }
            if (service.data.state == BaseService.State.Suspended || service.data.isSmartStopped) {
                Logs.i(
                    "SmartAutoStop: left trusted intranet (ips=${snapshot.ipAddresses}), resuming proxy",
                )
                service.smartResume(false)
            }
        }
    }

    /**
     * Callers must hold lock, because evaluateJob is read and replaced here without its own guard.
     */
    private fun scheduleEvaluationLocked(delayMs: Long) {
        evaluateJob?.cancel()
        evaluateJob = scope.launch {
            delay(delayMs)
            evaluateNow()
        }
    }

    /**
     * The network key is read before taking the lock, so the slow snapshot query does not block
     * callback threads.
     */
    fun onManualOverride() {
        val currentSnapshot = collectPhysicalSnapshot()
        synchronized(lock) {
            smartStopOverride = true
            overrideNetworkKey = currentSnapshot.networkKey
            Logs.i("SmartAutoStop: manual override recorded for networkKey='${overrideNetworkKey}'")
        }
    }

    fun clearOverride() {
        synchronized(lock) {
            smartStopOverride = false
            overrideNetworkKey = ""
        }
    }

    /**
     * Parses the rules outside the lock, then either arms the callback and a first evaluation, or
     * tears everything down. The early return skips the resume below, so resuming happens only on
     * the disabled or empty-rules path.
     */
    fun refreshConfig(fastEvaluate: Boolean = false) {
        val enabled = DataStore.smartAutoStop
        val rules = SmartAutoStopMatcher.parseRules(DataStore.smartAutoStopNetworks)
        synchronized(lock) {
            evaluateJob?.cancel()
            evaluateJob = null

            // Resetting lastEvaluatedSignature makes the next enabled evaluation log again, even
            // on the same network.
            if (!enabled || rules.isEmpty()) {
                unregisterCallbackLocked()
                smartStopOverride = false
                overrideNetworkKey = ""
                lastEvaluatedSignature = null
            } else {
                registerCallbackLocked()
                // fastEvaluate=true (used by start) waits 1500 ms, the same as network callbacks,
                // and otherwise the wait is 250 ms.
                scheduleEvaluationLocked(if (fastEvaluate) 1500L else 250L)
                return
            }
        }

        // smartResume(true) is launched after releasing lock, so the service call never runs while
        // lock is held.
        if (service.data.state == BaseService.State.Suspended || service.data.isSmartStopped) {
            scope.launch {
                service.smartResume(true)
            }
        }
    }

    fun start() {
        refreshConfig(fastEvaluate = true)
    }

    fun stop() {
        synchronized(lock) {
            evaluateJob?.cancel()
            evaluateJob = null
            unregisterCallbackLocked()
            smartStopOverride = false
            overrideNetworkKey = ""
            lastEvaluatedSignature = null
        }
        // Cancelling the scope also ends a pending evaluateJob and any resume launched by
        // refreshConfig.
        scope.cancel()
    }

    private fun registerCallbackLocked() {
        // Registration happens only once, and callback is set only after registerNetworkCallback
        // succeeds, so a failure leaves it null for the next refreshConfig to retry.
        if (callback != null) return
        val newCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleEvaluation(1500)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                scheduleEvaluation(1500)
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                scheduleEvaluation(1500)
            }

            override fun onLost(network: Network) {
                scheduleEvaluation(1500)
            }
        }

        // NOT_VPN keeps the proxy's own tunnel from triggering evaluations.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        runCatching {
            connectivity.registerNetworkCallback(request, newCallback)
            callback = newCallback
            Logs.i("SmartAutoStop: network callback registered")
        }.onFailure {
            Logs.w("SmartAutoStop: failed to register network callback", it)
        }
    }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so the lock is taken here and the enabled
     * flag is checked again before scheduling.
     */
    private fun scheduleEvaluation(delayMs: Long) {
        synchronized(lock) {
            if (DataStore.smartAutoStop) {
                scheduleEvaluationLocked(delayMs)
            }
        }
    }

    private fun unregisterCallbackLocked() {
        // The field is cleared before unregistering, so even a failed unregister drops the
        // reference and a later register creates a fresh callback.
        val currentCallback = callback ?: return
        callback = null
        runCatching {
            connectivity.unregisterNetworkCallback(currentCallback)
            Logs.i("SmartAutoStop: network callback unregistered")
        }.onFailure {
            Logs.w("SmartAutoStop: failed to unregister network callback", it)
        }
    }

    fun collectPhysicalSnapshot(): SmartAutoStopMatcher.NetworkSnapshot {
        val ipv4 = mutableListOf<String>()
        val gateways = mutableListOf<String>()
        var hasPhysicalNetwork = false

        // If the network list cannot be read, an empty snapshot follows, which evaluateNow treats
        // as having no physical network and resumes.
        val networks = runCatching { connectivity.allNetworks }.getOrNull() ?: emptyArray()
        for (network in networks) {
            val networkCapabilities =
                runCatching { connectivity.getNetworkCapabilities(network) }.getOrNull() ?: continue
            // VPN and cellular networks are excluded first, even when they also report a LAN
            // transport.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue

            // TRANSPORT_USB is only checked on Android S and later, and older releases count Wi-Fi
            // and Ethernet only.
            val isLan = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)
                    } else {
                        false
                    }
            if (!isLan) continue
            // Set before link properties are read, so a LAN whose properties are unavailable still
            // counts as present but adds no addresses.
            hasPhysicalNetwork = true

            val linkProperties =
                runCatching { connectivity.getLinkProperties(network) }.getOrNull() ?: continue

            linkProperties.linkAddresses.forEach { linkAddress ->
                val inetAddress = linkAddress.address
                // Only loopback, link-local and wildcard addresses are dropped, so global IPv6
                // addresses are collected alongside IPv4 ones.
                if (inetAddress == null ||
                    inetAddress.isLoopbackAddress ||
                    inetAddress.isLinkLocalAddress ||
                    inetAddress.isAnyLocalAddress
                ) return@forEach
                // Strips a zone suffix such as "%wlan0" and discards blank results.
                val address = inetAddress.hostAddress?.substringBefore('%')?.takeIf { it.isNotBlank() }
                if (address != null) ipv4.add(address)
            }

            // Only default routes contribute. Link-local gateways are kept, so a gateway of
            // "fe80::1%wlan0" is recorded as "fe80::1".
            linkProperties.routes.forEach { route ->
                if (!route.isDefaultRoute) return@forEach
                val gatewayAddress = route.gateway
                if (gatewayAddress == null ||
                    gatewayAddress.isLoopbackAddress ||
                    gatewayAddress.isAnyLocalAddress
                ) return@forEach
                val address =
                    gatewayAddress.hostAddress?.substringBefore('%')?.takeIf { it.isNotBlank() }
                if (address != null) gateways.add(address)
            }
        }

        // distinct() removes duplicates when several networks report the same address or gateway.
        return SmartAutoStopMatcher.NetworkSnapshot(ipv4.distinct(), gateways.distinct(), hasPhysicalNetwork)
    }
}
