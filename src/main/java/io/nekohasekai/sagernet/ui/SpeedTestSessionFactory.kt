/*
 * Builds one AndroidSpeedTestSession per profile, as a function object the speed test runner can
 * call.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.AndroidSpeedTestSession
import io.nekohasekai.sagernet.database.ProxyEntity

internal object SpeedTestSessionFactory : (ProxyEntity) -> AndroidSpeedTestSession {
    override fun invoke(
        profile: ProxyEntity,
    ): AndroidSpeedTestSession = AndroidSpeedTestSession(profile)
}
