/*
 * Saves the picked profile's id as the balancer front proxy and marks settings dirty, then updates
 * the preference on the main thread.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.activity.result.ActivityResult
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal suspend fun BalancerSettingsActivity.handleFrontProxyResult(result: ActivityResult) {
    // A missing intent or id extra becomes id 0; if getProfile finds nothing, nothing is saved or
    // marked dirty.
    val profile = ProfileManager.getProfile(result.data?.getLongExtra("id", 0L) ?: 0L) ?: return
    DataStore.balancerFrontProxy = profile.id
    DataStore.dirty = true
    onMainDispatcher { applyFrontProxyPreference() }
}
