/*
 * The service core shared by ProxyService and VpnService: the service states, and (below) the
 * state each running service keeps, the binder clients talk to and the default behaviour of both
 * services.
 */
package io.nekohasekai.sagernet.bg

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
        Idle,
        Connecting(true),
        Connected(true, true, true),
        Stopping,
        Stopped,
        Suspended(true),
    }
}
