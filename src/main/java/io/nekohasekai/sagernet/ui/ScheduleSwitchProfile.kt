/*
 * Delays a profile switch briefly and drops it if the selection changed or the service stopped in
 * the meantime.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.delay

/**
 * After a short delay, switch the running service to the given profile
 * if it is still the selected one and the service is not stopped.
 *
 * @param profileId the profile that should be switched to
 */
suspend fun scheduleSwitchProfile(profileId: Long) {
    delay(180)
    // This is checked after the wait, so quick reselections switch only to the latest profile.
    if (DataStore.serviceState != BaseService.State.Stopped && DataStore.selectedProxy == profileId) {
        SagerNet.switchProfileService(profileId)
    }
}
