/*
 * The subscription info card on top of a subscription group's profile page: the group's name,
 * traffic used of the quota with a bar (or the texts read from profile names), the expiry, the last
 * update and the profile count, and a button that updates the subscription. updateSubscriptionInfoCard
 * starts a refresh (RefreshSubscriptionInfoCard.kt reads the figures), which binds them here; a page
 * that is no subscription keeps the card hidden.
 */
package io.nekohasekai.sagernet.ui

import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Starts an async refresh of the subscription card on a single group's page; the all-groups tab
 * has no card. Each call takes a fresh value from subscriptionCardGeneration, which is passed on
 * with the refresh. The group id, the group object and a copy of the adapter's profiles are
 * captured before launching, so the refresh works from a snapshot taken at call time.
 * refreshSubscriptionInfoCard then runs in the view's lifecycle scope, so it is cancelled when the
 * view is destroyed. The call returns at once if the view is gone.
 */
fun ConfigurationFragment.GroupFragment.updateSubscriptionInfoCard() {
    val root = view ?: return
    if (isAllGroupsTab) return
    val generation = subscriptionCardGeneration.incrementAndGet()
    val groupId = proxyGroup.id
    val fallbackGroup = proxyGroup
    val cachedProfiles = adapter?.configurationList?.values?.toList() ?: emptyList()
    viewLifecycleOwner.lifecycleScope.launch {
        refreshSubscriptionInfoCard(generation, root, groupId, fallbackGroup, cachedProfiles)
    }
}

/**
 * Fills the card from one snapshot and hides it for any group that is not a subscription group or
 * has no subscription data.
 */
fun ConfigurationFragment.GroupFragment.bindSubscriptionCardSnapshot(
    root: View,
    card: MaterialCardView,
    snapshot: ConfigurationFragment.GroupFragment.SubscriptionCardSnapshot,
) {
    val group = snapshot.currentGroup
    val subscription = group.subscription
    if (group.type != GroupType.SUBSCRIPTION || subscription == null) {
        card.isGone = true
        return
    }
    val context = root.context
    card.isVisible = true
    binding.tvSubscriptionTitle.text = group.displayName()
    // The profile count comes from the adapter's current id list, not from the snapshot, and is 0
    // while there is no adapter.
    binding.tvNodeCount.text = context.getString(R.string.group_status_proxies, adapter?.allConfigurationIdList?.size ?: 0)
    // lastUpdated is in seconds and is multiplied by 1000 for DateUtils. Zero or null leaves the
    // text empty, and the relative time is given to the minute.
    binding.tvLastUpdated.text = subscription.lastUpdated?.takeIf { it > 0 }?.let {
        DateUtils.getRelativeTimeSpanString(it * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    } ?: ""

    // Which traffic layout is shown depends only on snapshot.remaining being positive.
    val hasQuota = snapshot.remaining > 0L
    // The traffic section is hidden only when there is neither a figure nor a text to show.
    binding.layoutTrafficDetails.isVisible = hasQuota || snapshot.total > 0L || snapshot.trafficText != null ||
        snapshot.usedTrafficText != null || snapshot.unlimitedTraffic
    // With a positive remaining value, both byte counts are formatted. Failing that, a positive
    // total is shown on its own; otherwise the text falls back to usedTrafficText, or to empty.
    binding.tvTrafficStat.text = when {
        hasQuota -> context.getString(
            R.string.subscription_traffic,
            Formatter.formatFileSize(context, snapshot.total),
            Formatter.formatFileSize(context, snapshot.remaining),
        )
        snapshot.total > 0L -> Formatter.formatFileSize(context, snapshot.total)
        else -> snapshot.usedTrafficText?.let { context.getString(R.string.subscription_traffic_used, it) } ?: ""
    }
    // With total 250 MB and remaining 1000 MB, this shows 750 MB; the difference never drops below
    // zero.
    binding.tvTrafficRemaining.text = when {
        hasQuota -> context.getString(
            R.string.subscription_traffic_remaining,
            Formatter.formatFileSize(context, (snapshot.remaining - snapshot.total).coerceAtLeast(0L)),
        )
        snapshot.unlimitedTraffic -> context.getString(R.string.subscription_traffic_unlimited)
        else -> snapshot.trafficText?.let { context.getString(R.string.subscription_traffic_remaining, it) } ?: ""
    }
    binding.progressTraffic.isVisible = hasQuota
    if (hasQuota) {
        binding.progressTraffic.max = 1000
        // The bar is total as a share of remaining, in thousandths: 250 of 1000 gives 250. It is
        // clamped to 0..1000, so a total above remaining fills the bar instead of overflowing it.
        binding.progressTraffic.progress = (snapshot.total * 1000 / snapshot.remaining).toInt().coerceIn(0, 1000)
    }
    // A millisecond time takes precedence over the date text; with neither, the line is empty.
    binding.tvExpireDate.text = when {
        snapshot.expireTimeMillis > 0L -> context.getString(
            R.string.subscription_expire, DateFormat.getDateInstance().format(Date(snapshot.expireTimeMillis))
        )
        snapshot.expireDateText != null -> context.getString(R.string.subscription_expire, snapshot.expireDateText)
        else -> ""
    }
    // An empty expiry line is removed from the layout instead of leaving a blank gap.
    binding.tvExpireDate.isGone = binding.tvExpireDate.text.isEmpty()
    // The button is disabled while GroupUpdater already lists this group as updating.
    binding.btnCardUpdate.isEnabled = group.id !in GroupUpdater.updating
    binding.btnCardUpdate.setOnClickListener {
        // The button is disabled at once so a second tap cannot start another update before the
        // list changes. A later bind enables it again.
        it.isEnabled = false
        runOnDefaultDispatcher {
            // A null result from executeUpdate means success and shows nothing; any other result
            // is shown in a snackbar.
            val error = GroupUpdater.executeUpdate(group) ?: return@runOnDefaultDispatcher
            safeSnackbar(context.getString(R.string.group_update_failed, group.displayName(), error))
        }
    }
}
