/*
 * Builds the data shown on a group's subscription info card and then binds it to the view. The
 * suspend extension reads the group and its subscription on the IO dispatcher and reduces them to
 * a SubscriptionCardSnapshot. Usage figures come first from the stored userinfo header text, then
 * from the stored byte counters. Only when both give nothing does it scan profile display names
 * for expiry and traffic hints. Back on the caller's context, the snapshot is bound only if no
 * newer refresh has started and the fragment still has a view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import com.google.android.material.card.MaterialCardView
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the first capture group of the regex as a number.
private fun Regex.extractLong(input: String): Long? =
    find(input)?.groupValues?.getOrNull(1)?.toLongOrNull()

internal suspend fun ConfigurationFragment.GroupFragment.refreshSubscriptionInfoCard(
        generation: Long,
        root: View,
        groupId: Long,
        fallbackGroup: ProxyGroup,
        cachedProfiles: List<ProxyEntity>
) {
    // All database reads and regex parsing happen off the caller's thread; only the finished
    // snapshot comes back.
    val snapshot = withContext(Dispatchers.IO) {
        // If the group row is gone, the caller's fallback group is used, so the card can still be
        // drawn from it.
        val currentGroup = SagerDatabase.groupDao.getById(groupId) ?: fallbackGroup
        // With no subscription or a non-subscription type, an all-empty snapshot is returned, and
        // the card gets only the group itself.
        val subscription = currentGroup.subscription ?: return@withContext ConfigurationFragment.GroupFragment.SubscriptionCardSnapshot(
            currentGroup = currentGroup,
            total = 0,
            remaining = 0,
            expireTimeMillis = 0,
            expireDateText = null,
            trafficText = null,
            usedTrafficText = null,
            unlimitedTraffic = false
        )

        if (currentGroup.type != GroupType.SUBSCRIPTION) {
            return@withContext ConfigurationFragment.GroupFragment.SubscriptionCardSnapshot(
                currentGroup = currentGroup,
                total = 0,
                remaining = 0,
                expireTimeMillis = 0,
                expireDateText = null,
                trafficText = null,
                usedTrafficText = null,
                unlimitedTraffic = false
            )
        }
        // In both branches below, total ends up as bytes used and remaining as the whole quota,
        // not the bytes left.
        var total: Long = 0
        var remaining: Long = 0
        var expire: Long = 0

        val headerData = subscription.subscriptionUserinfo
        if (!headerData.isNullOrBlank()) {
            val upload = ConfigurationFragment.SUB_UPLOAD_REGEX.extractLong(headerData) ?: 0L
            val download = ConfigurationFragment.SUB_DOWNLOAD_REGEX.extractLong(headerData) ?: 0L
            val totalBytes = ConfigurationFragment.SUB_TOTAL_REGEX.extractLong(headerData) ?: 0L
            // A missing or non-positive expiry is stored as 0, which later means no expiry.
            expire = ConfigurationFragment.SUB_EXPIRE_REGEX.extractLong(headerData)?.takeIf { it > 0 } ?: 0L
            // Values up to 100_000_000_000 are read as seconds and scaled to milliseconds, e.g.
            // 1700000000 becomes 1700000000000; larger values are kept as they are.
            if (expire > 0L && expire <= 100_000_000_000L) expire *= 1000
            total = upload + download
            remaining = totalBytes
        } else if (subscription.bytesUsed != null || subscription.bytesRemaining != null) {
            total = subscription.bytesUsed ?: 0
            // Used plus left gives the full quota, e.g. used 3 and left 7 gives remaining 10,
            // matching what the header branch stores.
            remaining = total + (subscription.bytesRemaining ?: 0)
            expire = subscription.expiryDate?.takeIf { it > 0 }?.toLong() ?: 0L
            if (expire > 0L && expire <= 100_000_000_000L) expire *= 1000
        }

        var trafficText: String? = null
        var usedTrafficText: String? = null
        var unlimitedTraffic = false
        var expireDateText: String? = null
        // Profile names are scanned only when neither source gave any usage or expiry.
        if (total == 0L && remaining == 0L && expire <= 0L) {
            // The caller's cached list saves a query; an empty cache falls back to the database.
            val profiles = if (cachedProfiles.isNotEmpty()) cachedProfiles else {
                SagerDatabase.proxyDao.getByGroup(currentGroup.id)
            }
            // The pattern uses the device's default locale.
            val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            for (profile in profiles) {
                val name = profile.displayName()
                if (expire <= 0) {
                    // Only the first matching name is used: once the date text is set, later
                    // profiles are not tried, even if parsing gave 0.
                    if (expireDateText == null) {
                        val m = ConfigurationFragment.FALLBACK_EXPIRE_REGEX.find(name)
                        if (m != null) {
                            expireDateText = m.groupValues[1]
                            expire = runCatching {
                                // Slashes are turned into dashes to fit the yyyy-MM-dd pattern; a
                                // parse failure yields 0 but keeps the raw text for display.
                                dateFmt.parse(m.groupValues[1].replace('/', '-'))?.time ?: 0L
                            }.getOrDefault(0L)
                        }
                    }
                }
                if (trafficText == null) {
                    val m = ConfigurationFragment.FALLBACK_TRAFFIC_REGEX.find(name)
                    if (m != null) {
                        val value = m.groupValues[1].trim()
                        // Either of the listed words marks the quota as unlimited, and trafficText
                        // then stays null.
                        if (value.contains("无限") || value.contains("不限")) {
                            unlimitedTraffic = true
                        } else {
                            trafficText = value
                        }
                    }
                }
                if (usedTrafficText == null) {
                    val m = ConfigurationFragment.FALLBACK_USED_REGEX.find(name)
                    if (m != null) {
                        usedTrafficText = m.groupValues[1].trim()
                    }
                }
                // The scan stops once expiry, traffic (or unlimited) and used traffic have all
                // been found.
                if ((expire > 0 || expireDateText != null) &&
                        (trafficText != null || unlimitedTraffic) &&
                        usedTrafficText != null
                ) break
            }
        }

        ConfigurationFragment.GroupFragment.SubscriptionCardSnapshot(
            currentGroup = currentGroup,
            total = total,
            remaining = remaining,
            expireTimeMillis = expire,
            expireDateText = expireDateText,
            trafficText = trafficText,
            usedTrafficText = usedTrafficText,
            unlimitedTraffic = unlimitedTraffic
        )
    }

    // A newer refresh has bumped the generation, so this result is stale and dropped.
    if (generation != subscriptionCardGeneration.get()) return
    if (!isAdded || view == null) return
    val realView = view ?: root
    val card = realView.findViewById<MaterialCardView>(R.id.card_subscription_info) ?: return
    // The setting is checked only after the work is done; when it is off, the card is hidden and
    // nothing is bound.
    if (!DataStore.showSubscriptionInfoCard) {
        card.visibility = View.GONE
        return
    }

    // The fragment's group is replaced by the freshly read one before binding.
    proxyGroup = snapshot.currentGroup
    bindSubscriptionCardSnapshot(realView, card, snapshot)
}
