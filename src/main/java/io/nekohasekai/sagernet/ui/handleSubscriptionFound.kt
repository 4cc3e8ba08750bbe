package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException

suspend fun ConfigurationFragment.handleSubscriptionFound(subscriptionEx: SubscriptionFoundException) {
    if (subscriptionEx.link.startsWith("sn://")) {
        val activity = activity as? MainActivity ?: MessageStore.INSTANCE.currentActivity as? MainActivity
        activity?.importSubscription(Uri.parse(subscriptionEx.link))
    } else {
        // A url query parameter takes precedence over the whole link, so a link whose query holds
        // url=X yields X. Otherwise the link is used as it is.
        val subscriptionUrl = Uri.parse(subscriptionEx.link).getQueryParameter("url") ?: subscriptionEx.link
        val proxyGroup = ProxyGroup(type = 1).apply {
            subscription = SubscriptionBean().apply {
                link = subscriptionUrl
                autoUpdate = false
            }
            name = ""
        }
        val parentCtx = this.context ?: MessageStore.INSTANCE.currentActivity ?: SagerNet.application
        val intent = Intent(parentCtx, GroupSettingsActivity::class.java).apply {
            putExtra("fromClipboard", true)
            putExtra("subscription_link", subscriptionUrl)
            // Starting an activity from the application context rather than from an activity needs
            // the new-task flag.
            if (parentCtx == SagerNet.application) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        parentCtx.startActivity(intent)
    }
}
