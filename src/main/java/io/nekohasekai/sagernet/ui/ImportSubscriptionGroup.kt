/*
 * Subscription links that reach the main screen: importSubscription reads an sn://subscription
 * link (its url and name parameters) into a new subscription group and asks the user
 * (showImportSubscriptionDialog); importSubscriptionGroup stores the confirmed group after the
 * others and updates it, reporting a failed update on the main screen.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.onMainDispatcher

suspend fun MainActivity.importSubscription(uri: Uri) {
    val link = uri.getQueryParameter("url")?.takeIf { it.isNotBlank() } ?: return
    val name = uri.getQueryParameter("name")?.takeIf { it.isNotBlank() } ?: Uri.parse(link).host ?: link
    val group = ProxyGroup(type = GroupType.SUBSCRIPTION, name = name).apply {
        subscription = SubscriptionBean().apply { this.link = link }
    }
    showImportSubscriptionDialog(name, group)
}

suspend fun importSubscriptionGroup(activity: MainActivity, group: ProxyGroup) {
    group.userOrder = (SagerDatabase.groupDao.allGroups().maxOfOrNull { it.userOrder } ?: 0L) + 1L
    group.id = SagerDatabase.groupDao.createGroup(group)
    GroupManager.postReload(group.id)
    val error = GroupUpdater.executeUpdate(group) ?: return
    onMainDispatcher {
        activity.snackbar(activity.getString(R.string.group_update_failed, group.displayName(), error)).show()
    }
}
