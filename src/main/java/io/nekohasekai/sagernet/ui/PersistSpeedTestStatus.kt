/*
 * Writes a finished sample's error to its stored profile with status 3, then posts an update for
 * that id. If no profile is found, nothing is changed.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase

internal suspend fun ConfigurationFragment.persistSpeedTestStatus(sample: SpeedTestSnapshot) {
    SagerDatabase.proxyDao.getById(sample.profileId)?.let { entity ->
        entity.status = 3
        entity.error = sample.error
        SagerDatabase.proxyDao.updateProxy(entity)
        ProfileManager.postUpdate(sample.profileId)
    }
}
