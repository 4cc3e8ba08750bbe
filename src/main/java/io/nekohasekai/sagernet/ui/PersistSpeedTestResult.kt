/*
 * Saves a finished speed-test sample onto its stored profile and posts an update for that profile
 * id.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase

/**
 * Helper: store the sample's status and error on its profile in the DB
 * and notify listeners of the update.
 */
suspend fun persistSpeedTestResult(sample: SpeedTestSnapshot) {
    val saved = SagerDatabase.proxyDao.getById(sample.profileId)
    // If the profile is gone from the database, nothing is written or posted.
    if (saved != null) {
        saved.status = 3
        saved.error = sample.error
        SagerDatabase.proxyDao.updateProxy(saved)
        ProfileManager.postUpdate(sample.profileId)
    }
}
