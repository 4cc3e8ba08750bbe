/*
 * Finds the landing IP and country for the active profile and writes them into the notification.
 * Every step checks egressProbeGeneration against the generation this job was created with, and
 * quits once a newer probe has bumped it, so only the latest probe writes. A cached entry is used
 * unless forceRefresh is set. Otherwise LandingIpManager is queried, but only while Connected, and
 * its callback stores the changed fields and reposts the speed notification.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.IpRiskParser
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.getCachedInfo
import io.nekohasekai.sagernet.utils.queryLandingIp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ServiceNotificationProbeEgress(
    private val debounceMs: Long,
    private val notification: ServiceNotification,
    private val generation: Long,
    private val forceRefresh: Boolean,
    private val isAutoRefresh: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A probe started during this wait bumps the generation, so the check below drops this
        // older one.
        if (debounceMs > 0) delay(debounceMs)
        if (notification.egressProbeGeneration.get() != generation) return
        // The profile comes from the running proxy, falling back to the selected profile in the
        // database; a failing lookup yields null.
        val profile = notification.service.data.proxy?.profile
            ?: runCatching { SagerDatabase.proxyDao.getById(DataStore.selectedProxy) }.getOrNull()
        val profileId = LiveUpdateFormatter.resolveEffectiveProfileId(profile, DataStore.selectedProxy)
        // A zero or negative id means no usable profile, so there is nothing to probe.
        if (profileId <= 0L) return

        val cached = if (forceRefresh) null else LandingIpManager.getCachedInfo(profileId)
        // A cached entry with an empty IP counts as a miss and falls through to a live query.
        if (cached != null && cached.ip.isNotEmpty()) {
            if (notification.egressProbeGeneration.get() != generation) return
            notification.currentEgressIp = cached.ip
            if (cached.country.isNotEmpty()) {
                notification.currentEgressCountry = LiveUpdateFormatter.cleanCountryName(cached.country)
            }
            val normalizedCountryCode = IpRiskParser.normalizeCountryCode(cached.countryCode)
            if (normalizedCountryCode.isNotEmpty()) {
                notification.currentEgressCountryCode = normalizedCountryCode
            }
            // Reposts with lastStats so the new egress fields appear alongside the current speed
            // figures.
            notification.postNotificationSpeedUpdate(notification.lastStats)
            return
        }
        // Live queries run only while Connected; in any other state the probe ends without
        // changing the fields.
        if (notification.service.data.state != BaseService.State.Connected) return

        LandingIpManager.queryLandingIp(profileId, forceRefresh, isAutoRefresh) { info ->
            if (notification.egressProbeGeneration.get() != generation) return@queryLandingIp
            val currentProfile = notification.service.data.proxy?.profile
                ?: runCatching { SagerDatabase.proxyDao.getById(DataStore.selectedProxy) }.getOrNull()
            val currentProfileId = LiveUpdateFormatter.resolveEffectiveProfileId(currentProfile, DataStore.selectedProxy)
            if (currentProfileId != profileId) return@queryLandingIp
            var changed = false
            // Empty values never overwrite known ones, and changed stays false when nothing
            // differs, which avoids a needless repost.
            if (info.ip.isNotEmpty() && info.ip != notification.currentEgressIp) {
                notification.currentEgressIp = info.ip
                changed = true
            }
            val cleanCountry = LiveUpdateFormatter.cleanCountryName(info.country)
            if (cleanCountry.isNotEmpty() && cleanCountry != notification.currentEgressCountry) {
                notification.currentEgressCountry = cleanCountry
                changed = true
            }
            val normalizedCountryCode = IpRiskParser.normalizeCountryCode(info.countryCode)
            if (normalizedCountryCode.isNotEmpty() && normalizedCountryCode != notification.currentEgressCountryCode) {
                notification.currentEgressCountryCode = normalizedCountryCode
                changed = true
            }

            if (changed) {
                runOnDefaultDispatcher {
                    // Switching to the default dispatcher leaves another window for a newer probe,
                    // hence the repeated generation check.
                    if (notification.egressProbeGeneration.get() != generation) return@runOnDefaultDispatcher
                    notification.postNotificationSpeedUpdate(notification.lastStats)
                }
            }
        }
    }
}
