/*
 * Runs as a suspend function, reading the picker's extras and loading profiles through
 * ProfileManager before it switches to the main dispatcher to change proxyList. Both branches
 * check each profile with testProfileAllowed before adding it.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.activity.result.ActivityResult
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * Handles the profile picker result: a multi-selection returns an id array, a single selection
 * returns one id.
 */
internal suspend fun BalancerSettingsActivity.handleProfileSelectionResult(result: ActivityResult) {
    // The dirty flag is set before the null check, so it is set even when the result has no data.
    DataStore.dirty = true
    val data = result.data ?: return
    val multiIds = data.getLongArrayExtra("profile_ids")
    if (multiIds != null) {
        // Look up all selected profiles at once, keyed by id.
        val profileMap = ProfileManager.getProfiles(multiIds.toList()).associateBy { it.id }
        var circularFound = false
        val newProxyList = ArrayList<ProxyEntity>()
        val seen = HashSet<Long>()
        // seen drops repeated ids and keeps the picker's order, and ids with no stored profile are
        // skipped; for example, ids [5, 7, 5] with 7 missing give [profile 5].
        for (id in multiIds) if (seen.add(id)) profileMap[id]?.let { p ->
            if (testProfileAllowed(p)) newProxyList.add(p) else circularFound = true
        }
        onMainDispatcher { applyNewProxyList(circularFound, newProxyList) }
    } else {
        val id = data.getLongExtra("id", 0L)
        // A missing id extra defaults to 0, which this check treats as no selection.
        if (id > 0L) {
            ProfileManager.getProfile(id)?.let { profile ->
                if (!testProfileAllowed(profile)) {
                    onMainDispatcher { showCircularReferenceAlert() }
                } else {
                    onMainDispatcher { addProfileToProxyList(profile) }
                }
            }
        }
    }
}
